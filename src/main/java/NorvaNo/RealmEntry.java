/*
 * Mutable record of public string fields, all starting empty, plus an initially empty list of
 * string values.
 */
package NorvaNo;

import java.util.Vector;

class RealmEntry
  {
    public String name = "";
    public String path = "";
    public String description = "";
    public Vector<String> values = new Vector<>();
    public String defaultDomain = "";
    public String adminServer = "";
  }
