/*
 * Formats a pattern string by filling in the given arguments.
 */
package NorvaNo;

public interface MessageFormatter
{
  String format(String pattern, Object... args);
}
