package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBFormatter;
import rssbus.RSBItemFormatter;

/**
 * One link of a formatter chain: a formatter found by name and its argument values. Without a
 * name the link passes the value through unchanged. The formatter is loaded on first use and
 * kept.
 */
class FormatterPart
{
  /** The formatter name as written, or null for the plain value. */
  final String name;
  /** The argument values, evaluated on each run. */
  final ConditionValue[] args;

  private RSBFormatter formatter;
  private RSBItemFormatter itemFormatter;

  FormatterPart(String name, ConditionValue[] args)
  {
    this.name = name;
    this.args = args;
  }

  /**
   * Formats an attribute of an item (the first link of a chain). The attribute "*" hands the
   * whole item to an item formatter. A name of the form "attr#n" passes that one value; any other
   * name passes all values of the attribute (none when it is not set).
   */
  String formatItem(ContextBuilder context, AttributeMap map, boolean isInputItem, String attrName, int sourceMode)
      throws RSBException
  {
    // A null attribute name is treated as empty, so the "*" test and isIndexed never see null.
    if (attrName == null) attrName = "";
    if (attrName.equals("*") && name != null)
    {
      // The item formatter is loaded on the first "*" call and kept. It is separate from the value
      // formatter that load() keeps.
      if (itemFormatter == null) itemFormatter = new FormatterLoader().loadItemFormatter(name, context);
      // A missing map gives the item formatter an empty item rather than null.
      RsbItemAdapter item = new RsbItemAdapter(map == null ? new AttributeMap() : map);
      return itemFormatter.formatItem(item, evaluateArgs(context));
    }
    String[] values;
    if (map == null)
    {
      values = new String[0];
    }
    else if (isIndexed(attrName))
    {
      String v = map.getAttr(attrName, true);
      values = v == null ? new String[0] : new String[] { v };
    }
    else
    {
      Vector all = map.getValues(attrName, true);
      values = all == null ? new String[0] : (String[]) all.toArray(new String[all.size()]);
    }
    if (name == null)
    {
      // Without a formatter only the first value goes on. No values, or a null first value, gives
      // "".
      return values.length == 0 || values[0] == null ? "" : values[0];
    }
    return load(context).format(values, evaluateArgs(context));
  }

  /** Formats an explicit value (a quoted literal that starts a chain). */
  String formatExplicit(ContextBuilder context, String path, String expression) throws RSBException
  {
    String value = expression == null ? "" : expression;
    if (name == null) return value;
    return load(context).format(new String[] { value }, evaluateArgs(context));
  }

  /** Formats the result of the previous link. */
  String formatValue(ContextBuilder context, String value) throws RSBException
  {
    if (name == null) return value;
    return load(context).format(new String[] { value }, evaluateArgs(context));
  }

  private RSBFormatter load(ContextBuilder context) throws RSBException
  {
    if (formatter == null) formatter = new FormatterLoader().loadFormatter(name, context);
    return formatter;
  }

  private String[] evaluateArgs(ContextBuilder context) throws RSBException
  {
    String[] values = new String[args.length];
    // Arguments are evaluated again on every run, so each run sees the current context.
    for (int i = 0; i < args.length; i++) values[i] = args[i].evaluate(context);
    return values;
  }

  private static boolean isIndexed(String attrName)
  {
    int hash = attrName.lastIndexOf('#');
    // The '#' may be neither first nor last: "a#3" is indexed, while "#3" and "a#" read all
    // values.
    if (hash <= 0 || hash == attrName.length() - 1) return false;
    for (int i = hash + 1; i < attrName.length(); i++)
    {
      // Only digits may follow the last '#'. "a#x" reads all values of "a#x".
      if (!Character.isDigit(attrName.charAt(i))) return false;
    }
    return true;
  }
}
