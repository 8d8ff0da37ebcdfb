/*
 * Tree node for a schema-bound element: each node holds an element name, a value and text pair
 * taken from its SchemaComponent's local and qualified names, a nil flag, and child nodes kept in
 * the inherited NodeList. Under a composite component, child i is bound to the component's child i
 * whenever a component is set or children are added or created on demand. Writing can trim
 * trailing empty optional children and joins children with the formatter's separator; validation
 * recurses into children and reports a required sub component missing after the last one.
 */
package NorvaNo;

class SchemaElementNode extends NodeList {

  private String elementName = "";
  private String elementValue;
  private String elementText;
  private SchemaComponent schemaComponent = null;
  private boolean nilValue = false;
  private int childIndex = 0;

  public SchemaElementNode() {
    elementText = "";
    elementValue = "";
  }

  public void initialize(SchemaComponent schemaComponent) {
    initialize(schemaComponent, "");
  }

  public void initialize(SchemaComponent schemaComponent, String elementName) {

    this.schemaComponent = schemaComponent;
    this.elementName = elementName == null ? "" : elementName;
    this.childIndex = 0;
    super.clear();

    if (this.schemaComponent != null) {
      elementValue = this.schemaComponent.getLocalName();
      elementText = this.schemaComponent.getQualifiedName();
    }
    else {
      elementValue = "";
      elementText = "";
    }
  }

  /**
   * With nil set and qualified text present the text is returned; otherwise the value, which holds
   * the local name or whatever setName stored.
   */
  public String getValue() {
    return this.nilValue && this.elementText.length() > 0 ? this.elementText : this.elementValue;
  }

  public String getText() {
    if (this.nilValue && getSchemaComponent() != null) {
      return getSchemaComponent().getLocalName();
    }

    return !StringUtil.isNullOrEmpty(this.elementValue) ? this.elementValue : this.elementText;
  }

  /**
   * Overwrites the value, not the element name; the element name is set through setElementName.
   */
  public void setName(String value) {
    this.elementValue = value;
  }

  /**
   * Pushes the flag through the whole subtree, since each child applies it to its own children.
   */
  public void setNil(boolean isNil) {
    this.nilValue = isNil;

    for (int ix = 0; ix < super.size(); ix++) {
      super.get(ix).setNil(this.nilValue);
    }
  }

  public String getName() {
    return elementName;
  }

  public void setElementName(String name) {
    elementName = name;
    if (elementName == null) {
      elementName = "";
    }
  }

  public String getChild(int index) throws ZlibFormatException {

    if (index >= super.size()) {
      throw IndexErrors.indexOutOfRange(this.getValue(), index);
    }
    return super.get(index).getName();
  }

  /**
   * Bounded by the composite's child count, or a fixed large bound when no component is bound;
   * missing children up to the index are created as fillers.
   */
  public void setChildValue(int index, String elementName) throws ZlibFormatException {

    if (index < 0 || index >= this.maxChildCount()) {
      throw IndexErrors.indexOutOfRange(this.getValue(), index);
    }

    SchemaElementNode element = this.getOrCreateChild(index);
    element.setElementName(elementName);
  }

  public SchemaComponent getSchemaComponent() {
    return schemaComponent;
  }

  /**
   * Unlike initialize, keeps existing children and the element name and only rebinds child i to
   * component child i when composite; a null component keeps the old value and text.
   */
  public void setSchemaComponent(SchemaComponent schemaComponent) {
    this.schemaComponent = schemaComponent;

    if (this.schemaComponent != null) {
      elementValue = this.schemaComponent.getLocalName();
      elementText = this.schemaComponent.getQualifiedName();

      if (this.schemaComponent.isComposite()) {
        CompositeComponent currcomp = (CompositeComponent) this.schemaComponent;

        for (int i = 0; i < this.size(); i++) {
          super.get(i).setSchemaComponent(currcomp.getChild(i));
        }
      }
    }
  }

  /**
   * A bound component decides by its composite flag even before any child exists; an unbound node
   * decides by child count.
   */
  public boolean hasChildren() {
    if (schemaComponent != null) {
      return schemaComponent.isComposite();
    }
    return super.size() > 0;
  }

  public SchemaElementNode getChildAt(int index) {
    if (super.size() <= index) {
      return null;
    }
    return super.get(index);
  }

  public int getChildCount() {
    return super.size();
  }

  /**
   * Walks back from the last child and drops trailing empty-named children while this node or the
   * child is optional; e.g. names A, empty, empty with optional children give 1, while empty, B,
   * empty give 2.
   */
  public int childCountTrimmed() {
    int nAvail = super.size();

    for (int i = nAvail; i > 0; i--) {
      SchemaElementNode childNode = super.get(i - 1);
      if (childNode.isEmptyName() && (this.isOptional() || childNode.isOptional())) {
        nAvail = i - 1;
      }
      else {
        break;
      }
    }

    return nAvail;
  }

  public boolean isOptional() {
    return schemaComponent == null || schemaComponent.isOptional();
  }

  public boolean isEmptyName() {
    return elementName == null || elementName.length() == 0;
  }

  /**
   * The child takes the next index; an unbound child under a bound parent is bound to the
   * composite's child at that index, and a simple parent component raises a format error.
   */
  public void addChildCopy(SchemaElementNode child) {
    int index = super.size();

    if (child.getSchemaComponent() == null && schemaComponent != null) {
      if (!schemaComponent.isComposite()) {
        String msg = "Schema says component " + this.getValue() + " is simple, but document contains composites.";
        throw new ZlibFormatException(1099, msg);
      }

      child.setSchemaComponent(((CompositeComponent) schemaComponent).getChild(index));
    }

    super.add(child);
  }

  /**
   * Composites write their children joined by the formatter's separator, every child when fixed
   * width is forced, otherwise the trimmed count; an optional leaf with an empty name writes
   * nothing.
   */
  public void writeTo(Formatter formatter, boolean forceToFixedWidth, StringBuilder sb) {
    if (this.hasChildren()) {
      int nElements = forceToFixedWidth ? this.getChildCount() : this.childCountTrimmed();

      for (int i = 0; i < nElements; i++) {
        super.get(i).writeTo(formatter, forceToFixedWidth, sb);

        if (i < nElements - 1) {
          sb.append(formatter.getSeparator());
        }
      }
    }
    else {
      if (this.isOptional() && this.isEmptyName())
        ;
      else
        ComponentWriter.write((ComplexType) schemaComponent, this.getName(), formatter, sb);
    }
  }

  public void validate(ValidationContext context, int fieldId, ValidationReport report) {
    if (this.hasChildren()) {
      validateChildren(context, fieldId, report);
    }
    else {
      ValidationContext.validate(context, report, (ComplexType) schemaComponent, this.getName(), fieldId, 0);
    }
  }

  /**
   * Children are cloned recursively and re-added through addChildCopy; the element name is copied
   * only for a leaf.
   */
  @Override
  public Object clone() {
    SchemaElementNode clone = new SchemaElementNode();
    clone.schemaComponent = this.schemaComponent;
    clone.elementValue = this.elementValue;
    clone.elementText = this.elementText;
    clone.setNil(this.nilValue);

    if (this.hasChildren()) {
      for (int ix = 0; ix < super.size(); ix++) {
        clone.addChildCopy((SchemaElementNode) super.get(ix).clone());
      }
    }
    else {
      clone.elementName = this.elementName;
    }

    return clone;
  }

  /**
   * Indexes past the end are filled: e.g. with 2 children and index 4, fillers at 2 and 3 are
   * added, each bound to its component child when one exists, before the new child at 4.
   */
  private SchemaElementNode getOrCreateChild(int index) {

    CompositeComponent currcomp = (CompositeComponent) this.schemaComponent;
    SchemaElementNode currChild = null;
    int size = super.size();

    if (index < size) {
      currChild = super.get(index);
    }

    if (currChild == null) {
      currChild = new SchemaElementNode();
      this.bindChild(currChild, currcomp, index);

      if (index < size) {
        super.set(currChild, index);
      }
      else if (index >= size) {
        for (int ix = size; ix < index; ix++) {
          SchemaElementNode filler = new SchemaElementNode();
          bindChild(filler, currcomp, ix);
          super.add(filler);
        }
        super.add(currChild);
      }

      currChild = super.get(index);
    }

    return currChild;
  }

  private int maxChildCount() {
    if (schemaComponent == null) {
      return 999999999;
    }

    return ((CompositeComponent) schemaComponent).childCount();
  }

  private void bindChild(SchemaElementNode elementToBind, CompositeComponent currcomp, int index) {

    if (currcomp != null) {
      elementToBind.initialize(currcomp.getChild(index));
    }
  }

  private void reportError(ValidationReport report, int code, String resource, ValidationContext context, String value, int fieldId, int offset, int length) {
    report.add(code, resource, context.getName(), context.getPath(), "000", "8", value, fieldId, offset, length);
  }

  /**
   * An optional composite with no children or an empty-named first child is skipped. After the
   * children are validated with one-based field numbers, only the first component child past those
   * present is checked, and if it is required error 13 is reported at the parent field's column
   * and length.
   */
  private void validateChildren(ValidationContext context, int fieldId, ValidationReport report) {
    if (report == null) {
      return;
    }

    if (this.isOptional()) {
      if (this.size() <= 0) {
        // No values bound, so don't bother validating. 
        return;
      }

      SchemaElementNode element = this.get(0);

      if (element.isEmptyName()) {
        // First child is not set, don't bother validating this composite. 
        return;
      }
    }

    // Validate contained elements
    for (int ix = 0; ix < super.size(); ix++) {
      SchemaElementNode child = super.get(ix);
      child.validate(context, ix + 1, report);
    }

    if (this.schemaComponent != null) {
      CompositeComponent currcomp = (CompositeComponent) this.schemaComponent;

      if (currcomp.childCount() > super.size()) {
        SchemaComponent sub = currcomp.getChild(super.size());

        if (!sub.isOptional()) {
          reportError(report, 13, "Sub component " + sub.getLocalName() + " is required, but it's missing.", context, "1", fieldId, context.getColumn(fieldId),
              context.getLength(fieldId));
        }
      }
    }
  }

}
