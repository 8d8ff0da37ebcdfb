package NorvaNo;

/**
 * The spellings under which one script keyword may be written: bare, or with one of the prefixes
 * the script dialects use (for example "set", "rsb:set", "api:set" and "arc:set").
 */
public class ExistsOperators
{
  private final String[] names;

  public ExistsOperators(String... names)
  {
    // The first name is the keyword; getKeyword() and the error messages use it.
    this.names = names;
  }

  /** Whether the qualified element name is one of the spellings (case is ignored). */
  public boolean contains(String qualifiedName)
  {
    // A null name is never a spelling.
    if (qualifiedName == null) return false;
    for (String n : names)
    {
      if (n.equalsIgnoreCase(qualifiedName)) return true;
    }
    return false;
  }

  /** The first (bare) spelling, which names the keyword. */
  public String getKeyword()
  {
    // With no names there is no keyword, and the messages show "null".
    return names.length == 0 ? null : names[0];
  }

  /**
   * Returns the spelling the node is written with.
   *
   * @throws ConditionException when the node is not one of this keyword's spellings.
   */
  public String resolveName(ConditionNode node) throws ConditionException
  {
    String name = node == null ? null : node.getName();
    if (!contains(name))
    {
      // A null node ends up here too, and its name shows as "null".
      throw new ConditionException(getKeyword(), "The element " + name + " is not a " + getKeyword() + " element.", node);
    }
    return name;
  }
}
