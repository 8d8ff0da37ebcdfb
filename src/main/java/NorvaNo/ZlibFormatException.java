package NorvaNo;

/**
 * The coded error of the stream, codec and protocol components (zlib and LZMA streams, buffers,
 * packets, component properties): a numeric code and a message. It is unchecked, so it can leave
 * stream and buffer methods whose signatures declare nothing; code 0 means "no specific code".
 */
public class ZlibFormatException extends RuntimeException {

  private final int code;

  public ZlibFormatException(String message) {
    this(0, message);
  }

  public ZlibFormatException(int code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * Wraps another failure, keeping its code when it is one of these and its message otherwise.
   */
  public ZlibFormatException(Throwable cause) {
    super(describe(cause), cause);
    this.code = (cause instanceof ZlibFormatException) ? ((ZlibFormatException) cause).getCode() : 0;
  }

  public int getCode() {
    return code;
  }

  /**
   * The message of a failure for use in another message: its own message, or the class name when
   * it has none.
   */
  public static String describe(Throwable t) {
    if (t == null) {
      return "";
    }
    String message = t.getMessage();
    return (message == null || message.length() == 0) ? t.getClass().getName() : message;
  }
}
