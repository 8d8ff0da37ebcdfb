/*
 * Maintains a stack of scope entries. Each entry takes the escape, trim and nullable settings that
 * are current at push time, so changing a setting affects only later pushes. The peek methods read
 * the top entry, and pop closes that entry before removing it.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

/**
 * A stack of scope entries. The bulk operations are applied to every open entry,
 * from the bottom of the stack to the top.
 */
public class ScopeStack {
  private Vector<ScopeEntry> items;
  /**
   * Always equals size() minus one, and is -1 when the stack is empty. The peek and pop methods
   * index with it directly, so they require a non-empty stack.
   */
  private int top = -1;
  private boolean escapeValues = true;
  private boolean trimValues = true;
  private boolean nullable = false;

  public ScopeStack() {
    items = new Vector<ScopeEntry>();
    top = -1;
  }

  public void setEscapeValues(boolean value) {
    escapeValues = value;
  }

  public void setTrimValues(boolean value) {
    trimValues = value;
  }

  public void setNullable(boolean value) {
    nullable = value;
  }

  public boolean isEmpty() {
    return top < 0;
  }

  public int size() {
    return (top + 1);
  }

  public void push(String title) {
    items.add(new ScopeEntry(title, escapeValues, trimValues, nullable));
    top++;
  }

  public void pop() throws RSBException {
    items.get(top).close();
    items.remove(top);
    top--;
  }

  public boolean peekFlag() {
    return items.get(top).getFlag();
  }

  public String peekName() {
    return items.get(top).getText();
  }

  public String peekText() {
    return items.get(top).toString();
  }

  public void appendAll(String str) throws RSBException {
    for (int i = 0; i <= top; i++) {
      ScopeEntry item = items.get(i);
      item.appendText(str);
    }
  }

  public void finishAll() throws RSBException {
    for (int i = 0; i <= top; i++) {
      ScopeEntry entry = items.get(i);
      entry.finish();
    }
  }

  public void writeAll(String value) throws RSBException {
    for (int i = 0; i <= top; i++) {
      ScopeEntry entry = items.get(i);
      // Each entry receives the stack's current nullable flag, not the one it was created with.
      entry.writeValue(value, nullable);
    }
  }

  public void writeAllPair(String key, String value) throws RSBException {
    for (int i = 0; i <= top; i++) {
      ScopeEntry entry = items.get(i);
      entry.writePair(key, value);
    }
  }

  public void closeAll() throws RSBException {
    for (int i = 0; i <= top; i++) {
      ScopeEntry entry = items.get(i);
      entry.closeTag();
    }
  }
}
