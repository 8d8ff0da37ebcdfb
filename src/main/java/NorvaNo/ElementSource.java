package NorvaNo;

/**
 * Gives the elements of a column's values that hold several: a subclass tells which element
 * stands at an index ({@link #elementAt}). Made for what it reads (the identifier, the column
 * and the extractor of the values) and whether elements are read by index.
 */
public abstract class ElementSource {
    private final Identifier id;
    private final Column column;
    private final ValueExtractor extractor;
    /**
     * Nothing is checked here: a null identifier, column or extractor is stored as given.
     */
    private final boolean indexed;

    protected ElementSource(Identifier id, Column column, ValueExtractor extractor, boolean indexed) {
        this.id = id;
        this.column = column;
        this.extractor = extractor;
        this.indexed = indexed;
    }

    /** The element at the index of the value; doClone asks for a copy the caller may change. */
    protected abstract Element elementAt(Value value, int index, boolean doClone);
}
