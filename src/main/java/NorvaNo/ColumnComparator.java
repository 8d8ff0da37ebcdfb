/*
 * Column collection that starts empty and routes key lookup and ordering to the keyOf and
 * compareItems hooks. As written, every pair compares equal and every key is null until those
 * hooks are overridden.
 */
package NorvaNo;

public class ColumnComparator extends ColumnCollection {

  public ColumnComparator() {
    super(new CollectionItem[0]);
  }

  public CollectionItem[] buildIndex() {
    return (CollectionItem[]) items.toArray(new CollectionItem[items.size()]);
  }

  public int compareItems(CollectionItem l, CollectionItem r) {
    return 0;
  }

  protected String keyOf(CollectionItem item) {
    return null;
  }

  @Override
  protected String getKey(Object item) {
    return keyOf((CollectionItem) item);
  }
  
  @Override
  public int compare(Object l,Object r) {
    return compareItems((CollectionItem)l,(CollectionItem)r);
  }
}
