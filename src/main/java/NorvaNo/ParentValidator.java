package NorvaNo;

/**
 * Checks the parent of an element that may only stand inside another script element (else,
 * for example).
 */
final class ParentValidator
{
  private ParentValidator()
  {
  }

  /** Throws when there is no parent element (the node stands at the top of the document). */
  static void validate(ConditionNode parent) throws ConditionException
  {
    // A null parent, a parent without a name and the #document root all count as the top of the
    // document.
    if (parent == null || parent.getName() == null || parent.getName().equals("#document"))
    {
      throw new ConditionException("rsb:script", "This element can only be used inside another script element.", parent);
    }
  }
}
