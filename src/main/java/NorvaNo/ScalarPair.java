/*
 * A BasicPair of two values, created with its kind set to 4.
 */
package NorvaNo;

public class ScalarPair extends BasicPair {
    public ScalarPair(Object a, Object b) {
        super(a, b);

        this.setKind(4);
    }
}
