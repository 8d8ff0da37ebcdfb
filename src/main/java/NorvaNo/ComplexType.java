package NorvaNo;

/**
 * A simple schema component: one that holds a value rather than child components.
 */
class ComplexType extends SchemaComponent {

  public ComplexType(String localName, String qualifiedName, boolean optional) {
    super(localName, qualifiedName, optional);
  }

  @Override
  public boolean isComposite() {
    // Never composite; a component with children is a CompositeComponent.
    return false;
  }
}
