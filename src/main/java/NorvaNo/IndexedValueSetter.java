/*
 * Declares a single callback that stores a string value at an integer index.
 */
package NorvaNo;

public interface IndexedValueSetter {
    void setValueAt(int idx, String value) ;
}
