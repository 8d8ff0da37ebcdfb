package NorvaNo;

/**
 * Checks the place of an info element: directly inside the script element, once.
 */
final class NodeValidator
{
  private NodeValidator()
  {
  }

  static void validate(ConditionNode node) throws ConditionException
  {
    ConditionNode parent = node.getParent();
    if (parent == null || !OperationCall.SCRIPT_TAGS.contains(parent.getName()))
    {
      throw new ConditionException(node.getName(), node.getName() + " can only be used directly inside a script element.", node);
    }
    for (Object o : parent.getChildren())
    {
      ConditionNode sibling = (ConditionNode) o;
      if (sibling != node && sibling.getName() != null && sibling.getName().equalsIgnoreCase(node.getName()))
      {
        throw new ConditionException(node.getName(), "A script can have only one " + node.getName() + " element.", node);
      }
    }
  }
}
