package NorvaNo;

public class IndexedPair extends BaseAttributePair {

    public IndexedPair(Object attributeName, Object attributeValue) {
        super(attributeName, attributeValue);
        setIndex(1);
    }

}
