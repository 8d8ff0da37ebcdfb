package NorvaNo;

import rssbus.RSBException;

/**
 * Base of the formatters that work like SQL functions (CONTAINS(a, b), DATEPART(part, date),
 * CURRENT_DATE(), ...): they take all their input as one list of arguments. Called as a
 * formatter, the attribute values come first in that list, then the formatter parameters.
 */
public abstract class AbstractFormatter
{
  public String format(String[] values, String[] params) throws RSBException
  {
    // A null array counts as empty. Values come first, so values [a] and params [b, c] give [a, b,
    // c].
    int nv = values == null ? 0 : values.length;
    int np = params == null ? 0 : params.length;
    String[] args = new String[nv + np];
    if (nv > 0) System.arraycopy(values, 0, args, 0, nv);
    if (np > 0) System.arraycopy(params, 0, args, nv, np);
    return format(args);
  }

  /** Computes the function from its arguments. */
  public String format(String[] args) throws RSBException
  {
    // Every call fails unless a subclass overrides this.
    throw new RSBException(getClass().getSimpleName(), "This formatter is not called with a list of arguments.");
  }
}
