package NorvaNo;

/**
 * One filter on a list of metadata entries ({@link ColumnCollection#filter}): how to compare
 * (the compare codes of {@link ColumnCollection}: 1 equals, 2 starts with, 3 ends with,
 * 4 contains, 5 pattern, 6 not equal, 0 all), the value to compare with, and the attribute of the
 * entry to compare, or null for the entry's name.
 */
public class ConditionData
{
  /** The compare code. */
  public int operator;
  /** The value the entries are compared with. */
  public String value;
  /** The attribute of the entry to compare, or null for the entry's name. */
  public String column;
}
