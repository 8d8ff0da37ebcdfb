package NorvaNo;

import rssbus.RSBException;

/**
 * An error in a script element: raised while the element is read (an unknown attribute, a
 * missing one, a wrong place) or while it runs. It names the element and, when known, the line of
 * the script it stands on.
 */
public class ConditionException extends RSBException
{
  private final transient ConditionNode node;

  public ConditionException(String code, String message, ConditionNode node)
  {
    super(code, message, describe(message, node));
    this.node = node;
  }

  /** The script element the error belongs to, or null. */
  public ConditionNode getNode()
  {
    return node;
  }

  private static String describe(String message, ConditionNode node)
  {
    if (node == null || node.line <= 0) return message;
    String file = node.script == null ? null : node.script.path;
    return message + " (line " + node.line + (file == null ? "" : " of " + file) + ")";
  }
}
