/*
 * Static helpers that move bytes between strings, streams and a StringValue buffer. Most encode
 * and decode work goes through an EncodingConverter: the caller sets data on the encoded or
 * decoded side, sets a format code and calls convert(1) or convert(2). Direction 1 reads the
 * decoded data and yields encoded data, and direction 2 does the reverse. Some helpers discard
 * conversion errors and others let them propagate. There are also checks for hex text, PEM-style
 * text and alphanumerics, plus file probes and a hash-algorithm name table.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EncodingUtil
{
  /**
   * Text of odd length is silently ignored and nothing is appended, because hex needs two
   * characters per byte.
   */
  public static void writeHexDecoded(String text, StringValue stream)
  {
    if (text.length() % 2 != 0) {
      return;
    }
    stream.append(ByteUtils.decode(8, ByteUtils.toBytes(text)));
  }
  
  public static void writeIntValue(StringValue stream, int value)
  {
    stream.append(ByteConverter.toBytes(value));
  }
  
  /**
   * Throws error 501 whenever the global FIPS flag is set, naming the feature in the message.
   */
  public static void checkFipsSupported(String feature)
  {
    if (Constants.fipsMode) {
      throw new ZlibFormatException(501, 
        feature + " is not supported in FIPS mode.");
    }
  }
  
  /**
   * Needs an even length and only 0-9, a-f or A-F, so "a1F0" passes, "abc" fails on length and
   * "zz" fails on characters.
   */
  public static boolean isHexString(String text)
  {
    if (text.length() % 2 != 0) {
      return false;
    }
    int length = text.length();
    for (int j = 0; j < length; j++)
    {
      char c = text.charAt(j);
      if (((c < 'a') || (c > 'f')) && ((c < 'A') || (c > 'F')) && ((c < '0') || (c > '9'))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns false only when the text, after leading whitespace, starts with a PEM "-----BEGIN"
   * header. Any other text counts as raw.
   */
  public static boolean isRawDer(String text)
  {
    StringValue stream = new StringValue();
    stream.append(text);
    stream.rewind();
    stream.skipWhitespace();
    if (stream.startsWith("-----BEGIN")) {
      return false;
    }
    return true;
  }
  
  public static boolean fileExists(String path)
  {
    return new File(path).exists();
  }
  
  public static long fileLength(String path)
  {
    return new File(path).length();
  }
  
  /**
   * Codes outside 0 to 8 map to an empty string.
   */
  public static String hashAlgorithmName(int algorithm)
  {
    switch (algorithm)
    {
    case 0: 
      return "SHA1";
    case 1: 
      return "SHA224";
    case 2: 
      return "SHA256";
    case 3: 
      return "SHA384";
    case 4: 
      return "SHA512";
    case 5: 
      return "RIPEMD160";
    case 6: 
      return "MD2";
    case 7: 
      return "MD5";
    case 8: 
      return "MD5SHA1";
    }
    return "";
  }
  
  public static void writeEncodedString(String text, StringValue stream)
  {
    byte[] data = ByteUtils.toBytes(text);
    writeEncodedData(data, 0, data.length, 14, stream);
  }
  
  public static void writeEncodedBytes(byte[] data, int length, StringValue stream)
  {
    stream.append(ByteUtils.bytesToString(ByteUtils.encodeRange(8, data, 0, length, true)));
  }
  
  /**
   * Any format error during conversion is swallowed, and whatever encoded data the converter then
   * holds is appended.
   */
  public static void writeEncodedData(byte[] data, int offset, int length, int format, StringValue stream)
  {
    EncodingConverter converter = new EncodingConverter(null, new Object());
    converter.setDecodedData(data, offset, length);
    converter.setFormat(format);
    try
    {
      converter.convert(1);
    }
    catch (ZlibFormatException e) {}
    stream.append(converter.getEncodedData());
  }
  
  /**
   * Maps the public encoding choices 1, 2 and 3 to converter format codes 1, 8 and 14. Anything
   * else gives -1, which callers turn into error 500.
   */
  private static int toEncodingCode(int encoding)
  {
    if (encoding == 1) {
      return 1;
    }
    if (encoding == 2) {
      return 8;
    }
    if (encoding == 3) {
      return 14;
    }
    return -1;
  }
  
  /**
   * Encoding 0 returns a plain copy of the slice. Other encodings run convert(1), and conversion
   * errors reach the caller.
   */
  public static byte[] encodeBytes(int encoding, byte[] data, int offset, int length)
  {
    if (encoding == 0) {
      return ByteUtils.subArray(data, offset, length);
    }
    int format = toEncodingCode(encoding);
    if (format == -1) {
      throw new ZlibFormatException(500, "Unsupported encoding format.");
    }
    EncodingConverter converter = new EncodingConverter(null, new Object());
    converter.setDecodedData(data, offset, length);
    converter.setFormat(format);
    converter.convert(1);
    return converter.getEncodedData();
  }
  
  /**
   * The reverse of encodeBytes: the slice is set as encoded data and decoded with convert(2) under
   * strict decoding, so malformed input throws.
   */
  public static byte[] wrapBytes(int encoding, byte[] data, int offset, int length)
  {
    if (encoding == 0) {
      return ByteUtils.subArray(data, offset, length);
    }
    int format = toEncodingCode(encoding);
    if (format == -1) {
      throw new ZlibFormatException(500, "Unsupported encoding format.");
    }
    EncodingConverter converter = new EncodingConverter(null, new Object());
    converter.setStrictDecoding(true);
    converter.setEncodedData(data, offset, length);
    converter.setFormat(format);
    converter.convert(2);
    return converter.getDecodedData();
  }
  
  /**
   * Decodes with format 14, lenient decoding and no line wrapping. Errors are swallowed, so
   * partial or empty output may be appended.
   */
  public static void writeBase64(byte[] data, int offset, int length, StringValue stream)
  {
    EncodingConverter converter = new EncodingConverter(null, new Object());
    converter.setWrapLines(false);
    converter.setStrictDecoding(false);
    converter.setEncodedData(data, offset, length);
    converter.setFormat(14);
    try
    {
      converter.convert(2);
    }
    catch (ZlibFormatException e) {}
    stream.append(converter.getDecodedData());
  }
  
  /**
   * Copies in 256 KiB chunks and stops as soon as read returns 0 or -1. An IOException becomes
   * error 104.
   */
  public static void readStream(InputStream input, StringValue stream)
    throws ZlibFormatException
  {
    int read = 0;
    byte[] buffer = new byte[262144];
    try
    {
      while ((read = input.read(buffer)) > 0) {
        stream.append(buffer, 0, read);
      }
    }
    catch (IOException e)
    {
      throw new ZlibFormatException(104, "An I/O exception has occurred: " + 
        ZlibFormatException.describe(e));
    }
  }
  
  /**
   * Accepts only ASCII letters and digits, so accented letters return false.
   */
  public static boolean isAlphanumeric(char ch)
  {
    if ((ch >= 'a') && (ch <= 'z')) {
      return true;
    }
    if ((ch >= 'A') && (ch <= 'Z')) {
      return true;
    }
    if ((ch >= '0') && (ch <= '9')) {
      return true;
    }
    return false;
  }
}
