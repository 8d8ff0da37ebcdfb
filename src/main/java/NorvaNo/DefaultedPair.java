/*
 * A BasicPair holding an initial and a default value, tagged with kind 5 at construction.
 */
package NorvaNo;

public class DefaultedPair extends BasicPair {

    public DefaultedPair(Object initialValue, Object defaultValue) {
        super(initialValue, defaultValue);
        setKind(5);
    }
}
