package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

public class HmacMd5Formatter extends HashFormatterBase implements RSBFormatter {
  @Override
  public String info() {
    return "<rsb:info title='[rss:attr | hmacmd5([key], [toBase64])]' " +
      "desc='Encrypt a string with the passed-in key and HmacMD5 algorithm.'>" +
      "<ns prefix=String         name=http://www.rssbus.com/formatters/string />" + 
      "<input name='key' desc='The string as a secret key used for encryption.' required='true' />" +      
      "<input name='toBase64' desc='The optional boolean value that specifies whether to convert " +
      "the result into a base 64 encoded string. Default is true.' required='false' />" +
      "<input name='isBase64Encoded' desc='The optional boolean value that specifies whether " +
      "the input is base 64 encoded. Default is false.' required='false' />" +
      "<output desc='The encrypted result.'/>" +
      "</rsb:info>";
  }

  @Override
  public String applyFormat(final String value, final String[] args) 
    throws RSBException {      
    // Argument handling and encoding live in compute; this class only selects the HmacMD5
    // algorithm.
    return compute(value, args, HashAlgorithm.HmacMD5);
  }
}
