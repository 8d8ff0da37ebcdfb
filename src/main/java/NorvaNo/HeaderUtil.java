package NorvaNo;

import java.util.Vector;

/**
 * Reads a header from the lines HeaderLines.parseInto gives.
 */
public class HeaderUtil
{
  /**
   * The trimmed value of the first header of that name (case ignored), "" when there is none.
   */
  public static String getHeader(Vector lines, String name) {
    for (int i = 0; i < lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      // colon > 0 skips lines without a name. The first match wins, so later headers of the same
      // name are not seen.
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
        return line.substring(colon + 1).trim();
    }
    return "";
  }
}
