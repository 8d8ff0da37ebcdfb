package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema component made of child components, in order.
 */
class CompositeComponent extends SchemaComponent {
  private final List<SchemaComponent> children;

  public CompositeComponent(String localName, String qualifiedName, boolean optional, List<SchemaComponent> children) {
    super(localName, qualifiedName, optional);
    // The list is copied, so later changes to the caller's list leave the children as they are;
    // null gives no children.
    this.children = children == null ? new ArrayList<SchemaComponent>() : new ArrayList<SchemaComponent>(children);
  }

  @Override
  public boolean isComposite() {
    return true;
  }

  /** The child component at the index, or null past the last one. */
  public SchemaComponent getChild(int index) {
    // An index out of range on either side gives null rather than throwing.
    return index >= 0 && index < children.size() ? children.get(index) : null;
  }

  public int childCount() {
    return children.size();
  }
}
