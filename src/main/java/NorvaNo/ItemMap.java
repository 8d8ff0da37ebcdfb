package NorvaNo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Items by name (compared without regard to case), in the order the names were first added; an
 * item put under a name that is there already replaces the earlier one.
 */
public class ItemMap<T>
{
  private final LinkedHashMap<String, T> items = new LinkedHashMap<String, T>();

  public void put(String name, T item)
  {
    // A null name is kept under the empty key. Lower-casing makes "Id" and "ID" one entry, and the
    // first one's position is kept.
    items.put(name == null ? "" : name.toLowerCase(), item);
  }

  public List<T> toList()
  {
    // This returns a copy, so changing the list leaves the map alone.
    return new ArrayList<T>(items.values());
  }
}
