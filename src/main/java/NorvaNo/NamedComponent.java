/*
 * Directive built from a ConditionNode: the constructor resolves the component name through the
 * default namespace set, validates the parent and rejects a parent type that the parent rules do
 * not allow. Executing records the node's line on the builder, enters this component and runs, in
 * order, the directive of each child node that has one; an RSBException is reported to the builder
 * before being rethrown.
 */
package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

public class NamedComponent implements Directive {
  
  static final ExistsOperators DEFAULT_NAMESPACE = new ExistsOperators ("default", "rsb:default", "api:default", "arc:default");
  private String componentName = null;
  private ConditionNode parentRef;

  public NamedComponent(ConditionNode labelname) throws ConditionException {
    super();
    this.parentRef = labelname;
    this.componentName = DEFAULT_NAMESPACE.resolveName (labelname);
    
    ParentValidator.validate (this.parentRef.getParent());
    
    if ( !ParentRules.RULES.allows (this.parentRef.getParent().getType()) )
      throw new ConditionException(
         getComponentName(), getComponentName() + " cannot be a child of " + this.parentRef.getParent().getName() + ".", parentRef);
  }

  @Override
  public void execute(ContextBuilder documentBuilder) throws RSBException {

    documentBuilder.setLine(this.parentRef.line);

    documentBuilder.enter ( this );

    try {
      Enumeration ops = this.parentRef.getChildren().elements(); 
      while (ops.hasMoreElements()) {
        ConditionNode currChild = (ConditionNode) ops.nextElement();
        
        if ( currChild.directive != null )
          ((Directive)currChild.directive).execute( documentBuilder );
      }
    }
    catch (RSBException thrown) {
      documentBuilder.onError( this, thrown );
      throw thrown;
    }
    finally {
      // Runs on success and on failure, so each enter is matched by an exit.
      documentBuilder.exit ( this );
    }
    
  }

  public String getComponentName() {
    return this.componentName;
  }
}
