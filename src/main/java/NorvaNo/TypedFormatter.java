package NorvaNo;

import rssbus.RSBException;

/**
 * A formatter that returns the correct formatter for a given data type
 *
 */
class TypedFormatter extends AbstractFormatter {

  private String name;
  private int type;
  private ValueFormatter formatter;

  TypedFormatter(String formatterName, int dataTypeNumber) throws RSBException {
    this.name = formatterName;
    this.type = dataTypeNumber;
    resolveFormatter();
  }

  /**
   * Finds the appropriate ValueFormatter for the internal type.
   */
  private void resolveFormatter() throws RSBException {
    switch (type) {
      case 16 :
        formatter = new BooleanValueFormatter();
        break;

      case 91 :
      case 93 :
        formatter = new DateValueFormatter();
        break;

      default :
        throw new RSBException("HttpadoUtils", "Unsupported formatter for data type number " + StringUtil.valueOf(type));
    }
    
  }

  public String format(String value) throws RSBException {
    // The formatter name is passed as the only parameter.
    String[] flags = new String[] { name };
    return formatter.applyFormat(value, flags);
  }

}
