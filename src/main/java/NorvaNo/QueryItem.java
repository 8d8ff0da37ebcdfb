package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

/**
 * The statement a script runs for, as a script item, "_query": <code>[_query.sql]</code> is the
 * statement text and <code>[_query.behavior]</code> the options it runs with. It also carries the
 * statement's parameter values (of type P) for the code that handles the query.
 */
public class QueryItem<P> implements RsbItem
{
  private final SqlStatement query;
  private final P parameters;
  private final int behavior;

  public QueryItem(SqlStatement query, P parameters, int behavior)
  {
    this.query = query;
    this.parameters = parameters;
    this.behavior = behavior;
  }

  /** The parameter values of the statement. */
  public P getParameters()
  {
    return parameters;
  }

  @Override
  public String getName()
  {
    return "_query";
  }

  @Override
  public String[] getAttributeNames()
  {
    // With no statement only "behavior" is listed, because getValues gives null for "sql" in that
    // case.
    return query == null ? new String[] { "behavior" } : new String[] { "sql", "behavior" };
  }

  @Override
  public Vector getValues(String name) throws RSBException
  {
    Vector values = new Vector();
    // Names match in any case. Any other name, or "sql" without a statement, gives null rather
    // than an empty list.
    if ("sql".equalsIgnoreCase(name) && query != null) values.add(query.getQueryText());
    else if ("behavior".equalsIgnoreCase(name)) values.add(Integer.toString(behavior));
    else return null;
    return values;
  }

  @Override
  public void setValue(String name, String value) throws RSBException
  {
    // The item is read-only: every write fails, whatever the name.
    throw new RSBException("rsb:item", "The item _query cannot be changed.");
  }
}
