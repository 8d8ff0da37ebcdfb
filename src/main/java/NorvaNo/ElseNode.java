/*
 * Builds an else directive from a parsed condition node. Construction fails unless the node's
 * parent is a condition, branch, select or access-restriction directive and the node has no
 * attributes. At run time it executes each child directive in order, between a matching enter and
 * exit on the context.
 */
package NorvaNo;

import java.util.Enumeration;

import rssbus.RSBException;

public class ElseNode
  implements Directive {
  static final ExistsOperators ELEMENT_NAME = new ExistsOperators("else", //$NON-NLS-1$
                                                        "rsb:else", //$NON-NLS-1$
                                                        "api:else", //$NON-NLS-1$
                                                        "arc:else"); //$NON-NLS-1$

  private String elementName = null;
  private ConditionNode node;

  public ElseNode(ConditionNode node) throws ConditionException {
    this.node = node;
    elementName = ELEMENT_NAME.resolveName(node);

    // Parent validation runs before the instanceof checks below, which read the parent's
    // directive.
    ParentValidator.validate(this.node.getParent());

    if (!(this.node.getParent().directive instanceof BaseCondition) &&
        !(this.node.getParent().directive instanceof BranchNode) &&
        !(this.node.getParent().directive instanceof SelectNode) &&
        !(this.node.getParent().directive instanceof AccessRestriction)) {
      throw new ConditionException(getElementName(), getElementName() + " can not be used here.", this.node);
    }
    if (node.attributes != null && node.attributes.size()!=0) {
      throw new ConditionException(getElementName(), getElementName() + " should not have any attributes.", this.node);
    }
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException {
    context.setLine(node.line);
    context.enter(this);
    try {
      // Create childnodes
      for (Enumeration e = node.getChildren().elements(); e.hasMoreElements(); ) {
        Directive d = (Directive)((ConditionNode)e.nextElement()).directive;
        if (d != null)
          d.execute(context);
      }
    } catch (RSBException e) {
      // The error is reported to the context and then rethrown; exit still runs in finally, so
      // enter and exit stay paired on failure.
      context.onError(this, e);
      throw e;
    } finally {
      context.exit(this);
    }
  }


  public String getElementName() {
    return elementName;
  }
}
