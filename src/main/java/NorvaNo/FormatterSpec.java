package NorvaNo;

/**
 * This is a structure that specifies how many formatters there are 
 * and the formatter strings.
 *
 */
class FormatterSpec {
  /**
   * The number of formatters
   */
  public int count = 0;

  /**
   * The formatter strings.
   */
  public String[] values = new String[0];
}
