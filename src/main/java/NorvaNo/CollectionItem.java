package NorvaNo;

/**
 * An element of a {@link ColumnComparator}; a subclass of the comparator gives the key of its
 * items.
 */
public interface CollectionItem {
}
