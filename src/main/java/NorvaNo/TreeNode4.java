package NorvaNo;

import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

/**
 * Node of a tree of nested column buffers. The key index is shared by a node
 * and all of the children created from it.
 */
public class TreeNode4 {

  private String name = "";
  private TreeNode4 parent = null;
  private Vector<TreeNode4> children = null;

  /**
   * A child gets its parent's keyIndex object, so scope states are shared across the tree.
   * seenIndex stays per node.
   */
  private Hashtable<String, Integer> keyIndex = new Hashtable<String, Integer>();

  private Hashtable<String, Integer> seenIndex = new Hashtable<String, Integer>();

  private Vector<NestedBuffer> columns = null;
  private NestedBuffer firstColumn = null;
  private NestedBuffer lastColumn = null;
  private boolean flagEnabled = true;

  public TreeNode4(boolean flagEnabled) {
    this(flagEnabled, null);
  }

  private TreeNode4(boolean flagEnabled, Hashtable<String, Integer> keyx) {
    this.flagEnabled = flagEnabled;
    if (keyx != null) {
      keyIndex = keyx;
    }
  }

  public TreeNode4 getParent() {
    return parent;
  }

  public void setParent(TreeNode4 node) {
    parent = node;
  }

  public boolean hasChildren() {
    return children != null;
  }

  public TreeNode4 addChild(String nodeName, String nodeText) {
    TreeNode4 child = new TreeNode4(flagEnabled, keyIndex);
    child.firstColumn = new NestedBuffer(nodeName, nodeText);
    child.setName(nodeName);
    child.setParent(this);

    if (children == null) {
      children = new Vector<TreeNode4>();
    }

    children.add(child);
    return child; // Return the added child.
  }

  public Vector<TreeNode4> getChildren() {
    return children;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public Hashtable<String, Integer> getKeyIndex() {
    return keyIndex;
  }

  public int getColumnCount() {
    return (columns == null ? 0 : columns.size());
  }

  public NestedBuffer getFirstColumn() {
    return firstColumn;
  }

  public Vector<NestedBuffer> getColumns() {
    return columns;
  }

  public NestedBuffer getColumn(int index) throws RSBException {
    return columns.get(index);
  }

  /**
   * keyIndex states are 0 (off), 1 (column head) and 2 (scoped). A name seen again at a state less
   * than or equal to its seen state can be raised to 2. A new buffer is attached under the open
   * column, or at the top level if none is open.
   */
  public void addColumn(String name, String value) throws RSBException {

    int scopeState = -1;

    if (keyIndex.containsKey(name)) {
      scopeState = keyIndex.get(name);
    } else {
      scopeState = 0;
      keyIndex.put(name, 0); // scoping off, by default
    }

    // Column seen before: decide whether scoping is activated here.

    if (seenIndex.containsKey(name) && scopeState <= seenIndex.get(name)) {

      // From state 0, a name is promoted only if it is found in this node's top-level columns. The
      // parent's columns are then scoped as well, but the result of that search is ignored.
      if (seenIndex.get(name) == 0) {

        // Test if the column is a member of the top scope buffers.

        if (findColumn(columns, name)) {

          TreeNode4 parent = getParent();
          if (parent != null) {
            findColumn(parent.getColumns(), name);
          }

          scopeState = 2;
          keyIndex.put(name, scopeState);
          seenIndex.put(name, scopeState);
        }
      } else {
        if (lastColumn == null || lastColumn.hasChild(name)) {
          scopeState = 2;
          keyIndex.put(name, scopeState);
          seenIndex.put(name, scopeState);
        }
      }
    } else {
      seenIndex.put(name, scopeState);
    }

    // Activate scoping on the column head name.

    if (lastColumn != null && seenIndex.containsKey(lastColumn.getName())
        && seenIndex.get(lastColumn.getName()) == 0) {
      keyIndex.put(lastColumn.getName(), 1);
      seenIndex.put(lastColumn.getName(), 1);
    }

    // The new buffer becomes a top-level column if no column is open,
    // otherwise a child of the last column.

    NestedBuffer entry = new NestedBuffer(name, value);

    if (scopeState == 2) {
      entry.pushScope(name, flagEnabled);
      entry.addScopedText(value);
    }

    if (lastColumn == null) {
      if (columns == null) {
        columns = new Vector<NestedBuffer>();
      }

      columns.add(entry);
      lastColumn = entry;
    } else {
      // Append the new buffer (as a child) to the last column.
      lastColumn.addChild(entry); // Appended column
      entry.setParent(lastColumn); // Child tracks parent

      // The first child scopes its parent and re-adds its pairs so that they land under the new
      // scope.
      if (!lastColumn.isScoped()) {
        lastColumn.pushScope(lastColumn.getName(), flagEnabled);
        lastColumn.addScopedText(lastColumn.getPrefix());

        // Re-add the key/value pairs under the new scope
        if (lastColumn.hasKeys()) {
          String keysClone[] = lastColumn.getKeys().toArray(new String[0]);
          String valsClone[] = lastColumn.getValues().toArray(new String[0]);

          // Copies are taken before clearKeyValues, which may clear the backing lists.
          keysClone = keysClone.clone();
          valsClone = valsClone.clone();

          lastColumn.clearKeyValues();
          for (int j = 0; j < keysClone.length; j++) {
            lastColumn.addKeyValue(keysClone[j], valsClone[j]);
          }
        }
      }

      lastColumn.addScopedText(value);

      // Add text 'as-is' to all ancestors
      NestedBuffer node = lastColumn.getParent();
      // Every ancestor receives the same raw text.
      while (node != null) {
        node.addScopedText(value);
        node = node.getParent();
      }

      lastColumn = entry; // Assign head ptr to the entry
    }
  }

  /**
   * Adds a key/value pair to the last column and all of its ancestors, or to the
   * first column if no column is open.
   *
   * @param name The qualified name of the column.
   * @param value The value of the column.
   */
  public void updateColumns(String name, String value) throws RSBException {
    if (lastColumn == null) {
      if (firstColumn != null) {
        firstColumn.addKeyValue(name, value);
      }
      return; // There is no column active!
    }

    lastColumn.addKeyValue(name, value);

    // Add the pair to all ancestors
    NestedBuffer node = lastColumn.getParent();
    while (node != null) {
      node.addKeyValue(name, value);
      node = node.getParent();
    }
  }

  /**
   * Closes the open column and moves back to its parent. Ancestors have their scope popped, but
   * the closed column does not.
   */
  public void popColumn(String nodeName, String value) throws RSBException {
    if (lastColumn == null) {
      return;
    }

    // Add text 'as-is' to last buffer
    lastColumn.appendText(value);

    // Add text 'as-is' to all ancestors, and remove scope
    NestedBuffer node = lastColumn.getParent();
    while (node != null) {
      node.appendText(value);
      node.popScope(); // Restore prefix
      node = node.getParent();
    }

    lastColumn = lastColumn.getParent(); // Continue with the parent column
  }

  /**
   * keyIndex is kept, so scope decisions persist across rows. clearAll also clears it.
   */
  public void reset() throws RSBException {
    parent = null;
    seenIndex.clear();

    lastColumn = null;

    if (children != null) {
      for (TreeNode4 child : children) {
        child.reset();
      }

      children.clear();
      children = null;
    }

    if (columns != null) {
      for (NestedBuffer buf : columns) {
        buf.reset();
      }
      columns.clear();
      columns = null;
    }
  }

  public void clearAll() throws RSBException {
    reset();
    keyIndex.clear();
  }

  // Note: finds column by breadth-first, reverse order.
  // Assumption: finds first instances of the entry.
  private boolean findColumn(Vector<NestedBuffer> colset, String colName) throws RSBException {

    if (colset == null) {
      return false;
    }

    // Test nodes in reverse-breadth-first order.

    for (int i = (colset.size() - 1); i >= 0; i--) {
      NestedBuffer colbuf = colset.get(i);

      if (colbuf.getName().equals(colName)) {
        // 1. Push qualified name onto the tag chain.
        // 2. Push text into tag chain.
        String value = colbuf.getText();
        colbuf.pushScope(colName, flagEnabled);
        colbuf.addScopedText(colbuf.getPrefix());
        colbuf.appendText(value);

        // Shift the existing key vals to the top

        if (colbuf.hasKeys()) {
          String keysClone[] = colbuf.getKeys().toArray(new String[0]);
          String valsClone[] = colbuf.getValues().toArray(new String[0]);

          keysClone = keysClone.clone();
          valsClone = valsClone.clone();

          colbuf.clearKeyValues();
          for (int j = 0; j < keysClone.length; j++) {
            colbuf.addKeyValue(keysClone[j], valsClone[j]);
          }
        }

        colbuf.popScope();
        return true;
      } else if (colName.startsWith(colbuf.getName())) {
        return findColumn(colbuf.getChildren(), colName);
      }
    }

    return false;
  }
}
