package NorvaNo;

/**
 * One attr or input element of a script's info block (OperationDef.columns / inputs): its name,
 * its type (xs:type, "string" when none is given), and the source column it stands for
 * (basecolumn), null when it is the column of its own name.
 */
public class ParamDef
{
  public String name = "";
  public String type = "string";
  public String baseColumn;

  /** The definition written by the info element. */
  ParamDef(ConditionNode element)
  {
    for (Object o : element.attributes)
    {
      XmlAttribute a = (XmlAttribute) o;
      String n = a.getName().toLowerCase();
      String p = a.getPrefix();
      if (p.equals("other")) continue;
      if (n.equals("name")) name = a.getValue();
      else if (n.equals("type") && (p.equals("xs") || p.length() == 0)) type = a.getValue();
      else if (n.equals("basecolumn")) baseColumn = a.getValue();
    }
  }
}
