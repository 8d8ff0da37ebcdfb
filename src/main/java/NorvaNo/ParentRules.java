package NorvaNo;

/**
 * The parent element types (unprefixed, as ConditionNode.getType gives them) under which an
 * element may stand. RULES holds those of a default element: a select.
 */
public class ParentRules
{
  static final ParentRules RULES = new ParentRules("select");

  private final String[] types;

  public ParentRules(String... types) {
    this.types = types;
  }

  public boolean allows(String type) {
    // Case is ignored, and a null type matches nothing because equalsIgnoreCase(null) is false.
    for (String t : types)
      if (t.equalsIgnoreCase(type)) return true;
    return false;
  }
}
