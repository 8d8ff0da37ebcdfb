/*
 * Holds an ordered, growable list of schema element nodes as a value, with access by index.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.List;

class NodeList extends BaseValue {
  private List<SchemaElementNode> items = new ArrayList<SchemaElementNode>();

  public NodeList() {
  }
  public void clear() {
    this.items.clear();
  }

  public int size() {
    return items.size();
  }

  public void add(SchemaElementNode se) {
    items.add(se);
  }

  public SchemaElementNode get(int i) {
    return items.get(i);
  }

  /**
   * The argument order is element first, then index, and the index must already exist in the list.
   */
  public void set(SchemaElementNode se, int i) {
    items.set(i, se);
  }


}
