/*
 * A BasicPair built from a key and value, with its kind set to 1.
 */
package NorvaNo;

public class PairEntry extends BasicPair {

    public PairEntry(Object key, Object value) {
        super(key, value);
        this.setKind(1);
    }

}
