/*
 * A plain holder for one text value with a list of names and a list of aliases.
 */
package NorvaNo;

import java.util.Vector;

class CapathEntry
{
  public String text = "";
  public Vector<String> names = new Vector<>();
  public Vector<String> aliases = new Vector<>();
}
