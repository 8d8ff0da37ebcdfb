/*
 * Reads a value's element at a position, giving a NullElement when the index is at or past the
 * value's size.
 */
package NorvaNo;

public class IndexedElementSource extends ElementSource {
   public IndexedElementSource(Identifier id, Column col, ValueExtractor valExtr) {
      super(id, col, valExtr, true);
   }

   @Override
protected Element elementAt(Value value, int index, boolean doClone) {
      return value.size() <= index ? new NullElement() : (Element) value.get(index);
   }
}
