package rssbus;

/**
 * The error of the script engine and its operations: a code (for example "rsb:call") that names
 * where the error comes from, a message, and optional details.
 */
public class RSBException extends Exception {

  /**
   * Names where the error comes from, such as "rsb:call"; null after the no-argument constructor.
   */
  private String code;
  /**
   * Only the three-string constructor sets this; otherwise getDetails falls back to the message.
   */
  private String details;

  public RSBException() {
    super();
  }

  public RSBException(String code, String message) {
    super(message);
    this.code = code;
  }

  public RSBException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public RSBException(String code, String message, String details) {
    super(message);
    this.code = code;
    this.details = details;
  }

  public String getCode() {
    return code;
  }

  /** The details given when the exception was made; without them, the message. */
  public String getDetails() {
    return details != null ? details : getMessage();
  }
}
