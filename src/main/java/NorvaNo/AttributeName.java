package NorvaNo;

/**
 * An attribute name split at its prefix (FormatterNames.getColumnInfo): "rss:title" has the
 * namespace "rss" and the name "title"; a name without a prefix has a null namespace. The output
 * writers read it to tell the feed's own attributes (namespace "rss") from the data columns.
 */
public class AttributeName
{
  /** The prefix before the first ':', or null when the name has none. */
  public final String namespace;
  /** The name after the prefix. */
  public final String name;

  public AttributeName(String namespace, String name)
  {
    // Neither part is checked, so either may be null or empty as passed.
    this.namespace = namespace;
    this.name = name;
  }
}
