package NorvaNo;

/**
 * Puts a cell value into the form it takes in a connection string. A value that holds the ';'
 * separator, starts with a quote or has spaces at either end is written in double quotes, with
 * each inner double quote doubled: a;b becomes "a;b".
 */
public class TextConverter
{
  /**
   * True when the value would not survive the connection string as it is. A value already in
   * double quotes (with its inner quotes doubled) needs nothing more.
   */
  public static boolean needsConversion(String value) {
    if (value == null || value.length() == 0) return false;
    // A value already quoted is left alone, so converting twice does not double its quotes.
    if (isQuoted(value)) return false;
    return value.indexOf(';') >= 0 || value.charAt(0) == '"' || value.charAt(0) == '\''
      || !value.equals(value.trim());
  }

  public static String convert(String value) {
    // Quotes without checking needsConversion first: a"b becomes "a""b".
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  private static boolean isQuoted(String value) {
    if (value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"')
      return false;
    String inner = value.substring(1, value.length() - 1);
    // Once the doubled pairs are removed, any lone quote left means the value is not properly
    // quoted: "a""b" passes, "a"b" does not.
    return inner.replace("\"\"", "").indexOf('"') < 0;
  }
}
