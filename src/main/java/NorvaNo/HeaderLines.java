package NorvaNo;

import java.util.Vector;

/**
 * Splits a raw MIME header block into its header lines ("Name: value" strings). Folded lines (a
 * line that starts with a space or tab) are joined to the line before; the block ends at the
 * first empty line.
 */
public class HeaderLines
{
  public static void parseInto(Vector lines, String rawHeader) {
    if (rawHeader == null) return;
    // The limit -1 keeps trailing empty strings, and CRLF, LF and CR endings split alike, even
    // mixed.
    String[] raw = rawHeader.split("\r\n|\n|\r", -1);
    StringBuilder current = null;
    for (String line : raw) {
      if (line.length() == 0) {
        // Empty lines before the first header are skipped, and the first one after a header ends
        // the block.
        if (current != null) break;
        continue;
      }
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
        current.append(' ').append(line.trim());
      } else {
        if (current != null) lines.add(current.toString());
        current = new StringBuilder(line);
      }
    }
    if (current != null) lines.add(current.toString());
  }
}
