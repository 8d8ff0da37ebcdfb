package NorvaNo;

/**
 * Checks of where script elements stand.
 */
final class ScriptConfig
{
  private ScriptConfig()
  {
  }

  /**
   * Checks that the node holds a list of statements: an element of the script (the script
   * element itself or one inside it), not the document.
   */
  static void validateStatementList(ConditionNode node) throws ConditionException
  {
    // A text node and the #document root both fail, as does a missing node; any other element
    // passes.
    if (node == null || node.isText() || "#document".equals(node.getName()))
    {
      throw new ConditionException("rsb:script", "The element must stand inside the script element.", node);
    }
  }
}
