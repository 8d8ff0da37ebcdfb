package NorvaNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import rssbus.RSBException;

/**
 * The connection as a script item, "_connection": its attributes are the connection properties
 * that were given, for example <code>[_connection.URI]</code>. Any property name can be read, the
 * ones not given answering their defaults; setting one changes it for the rest of the
 * connection's life.
 */
public class ConnectionItem implements RsbItem
{
  private final Connection2 connection;

  public ConnectionItem(Connection2 connection)
  {
    this.connection = connection;
  }

  @Override
  public String getName()
  {
    return "_connection";
  }

  @Override
  public String[] getAttributeNames()
  {
    List<String> names = new ArrayList<String>();
    // Only the properties that were given are listed, although getValues answers any property
    // name.
    if (connection != null) names.addAll(connection.rawSettings.keySet());
    return names.toArray(new String[0]);
  }

  @Override
  public Vector getValues(String name) throws RSBException
  {
    String v = connection == null ? null : connection.getProperty(name);
    // Null when there is no connection or the property has no value; otherwise a one-element
    // Vector.
    if (v == null) return null;
    Vector values = new Vector();
    values.add(v);
    return values;
  }

  @Override
  public void setValue(String name, String value) throws RSBException
  {
    // Without a connection there is nowhere to keep the value, so setting fails instead of being
    // ignored.
    if (connection == null) throw new RSBException("rsb:item", "The item _connection has no connection.");
    connection.setProperty(name, value);
  }
}
