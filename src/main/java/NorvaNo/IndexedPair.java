/*
 * A BasicPair of name and value whose kind is set to 1.
 */
package NorvaNo;

public class IndexedPair extends BasicPair {

    public IndexedPair(Object attributeName, Object attributeValue) {
        super(attributeName, attributeValue);
        setKind(1);
    }

}
