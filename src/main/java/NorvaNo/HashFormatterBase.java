/*
 * Computes a keyed hash of a formatter's value for subclasses, which pick the algorithm and pass
 * the formatter arguments in order: the key, then the output-encoding flag, then the
 * input-encoding flag.
 */
package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import rssbus.RSBException;

/**
 * Base of the keyed hash formatters: <code>[attr | hmacmd5(key[, toBase64[, isBase64Encoded]])]</code>.
 * The key is required; the result is base64 unless toBase64 is false (then lower-case hex);
 * with isBase64Encoded the value is base64 decoded before it is hashed.
 */
public abstract class HashFormatterBase extends ValueFormatter
{
  public abstract String info();

  protected String compute(String value, String[] args, HashAlgorithm algorithm) throws RSBException
  {
    String name = algorithm.name().toLowerCase();
    // A missing or empty key is refused here, before any Mac is created.
    if (args == null || args.length < 1 || args[0] == null || args[0].length() == 0)
    {
      throw new RSBException(name, "The key parameter is required.");
    }
    // The output is base64 unless a non-empty second argument parses as false. For example,
    // "false" or "no" give hex, while an empty second argument keeps base64.
    boolean toBase64 = args.length < 2 || args[1] == null || args[1].length() == 0 || Boolean.parseBoolean(args[1].trim());
    boolean isBase64 = args.length >= 3 && args[2] != null && Boolean.parseBoolean(args[2].trim());
    byte[] data;
    try
    {
      // The MIME decoder skips line breaks in base64 input; text that still fails to decode
      // becomes an RSBException.
      data = isBase64 ? Base64.getMimeDecoder().decode(value) : value.getBytes(StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      throw new RSBException(name, "The value is not valid base64 text.");
    }
    byte[] hash;
    try
    {
      Mac mac = Mac.getInstance(algorithm.getJcaName());
      mac.init(new SecretKeySpec(args[0].getBytes(StandardCharsets.UTF_8), algorithm.getJcaName()));
      hash = mac.doFinal(data);
    }
    catch (GeneralSecurityException e)
    {
      throw new RSBException(name, "The hash could not be computed: " + e.getMessage());
    }
    if (toBase64) return Base64.getEncoder().encodeToString(hash);
    StringBuilder sb = new StringBuilder(hash.length * 2);
    // Each byte becomes two lower-case hex digits, so HmacMD5's 16 bytes give 32 characters.
    for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
