package NorvaNo;

import java.util.Vector;

/**
 * An item of the engine whose attributes live elsewhere, such as the "_log" item (LogChannel):
 * each attribute is a level, reading it gives the level's last message (getLevelMessage) and
 * setting it sends a message at that level (setLevelMessage). The item lists its levels as its
 * attributes.
 */
public abstract class AttributeMapBase extends AttributeMap
{
  /** The name scripts use for the item, for example "_log". */
  protected String name;

  /** The item that answers for the name; readOnly when it will only be read. */
  public abstract AttributeMap getChannel(String name, boolean readOnly);

  /** The last message of the level, or null for a level the item does not know. */
  public abstract String getLevelMessage(String level, boolean readOnly);

  /** Sends the message at the level. */
  public abstract void setLevelMessage(String level, String message);

  /** The levels of the item that the name selects. */
  public abstract Vector getLevels(String name, boolean readOnly);

  @Override
  public String getAttr(String level, boolean expand)
  {
    // expand is ignored, and the level is always read with readOnly set.
    return level == null ? null : getLevelMessage(level, true);
  }

  @Override
  public String getAttr(String level, boolean expand, int index)
  {
    // A level has only one value, at index 1.
    return index == 1 ? getAttr(level, expand) : null;
  }

  @Override
  public int getAttrCount(String level, boolean expand)
  {
    return getAttr(level, expand) == null ? 0 : 1;
  }

  @Override
  public Vector getValues(String level, boolean expand)
  {
    String message = getAttr(level, expand);
    if (message == null) return null;
    Vector values = new Vector();
    values.add(message);
    return values;
  }

  @Override
  public Vector listAttrs(String pattern, boolean expand)
  {
    Vector result = new Vector();
    // The levels listed are those of the item's own name. A null or empty pattern keeps them all.
    for (Object level : getLevels(name, true))
    {
      String l = (String) level;
      if (pattern == null || pattern.length() == 0 || FormatterNames.matches(l, pattern)) result.add(l);
    }
    return result;
  }

  @Override
  public void setAttr(String level, String message)
  {
    // A null message is ignored, so this cannot clear a level.
    if (level != null && message != null) setLevelMessage(level, message);
  }

  @Override
  public void appendAttr(String level, String message)
  {
    // Appending is the same as setting: each call sends one message.
    setAttr(level, message);
  }

  @Override
  public void setAttrValues(String level, Vector messages)
  {
    for (int i = 0; messages != null && i < messages.size(); i++)
    {
      // One message is sent per value, in order. A null element is sent as the text "null".
      setAttr(level, String.valueOf(messages.get(i)));
    }
  }
}
