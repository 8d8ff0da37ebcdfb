package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of MQTT 5 property names, or of their values, for PropertyWriter.
 */
public class PropertyList
{
  /**
   * Names and values share one list type; PropertyWriter pairs two lists by index.
   */
  private final List<Object> entries = new ArrayList<Object>();

  public void addName(String name) {
    entries.add(name);
  }

  public void addValue(int value) {
    entries.add(Integer.valueOf(value));
  }

  public int size() {
    return entries.size();
  }

  public Object get(int index) {
    return entries.get(index);
  }
}
