/*
 * Checked IOException type for JSON errors, with or without a message.
 */
package NorvaNo;

import java.io.IOException;

public class JsonException extends IOException {
  public JsonException(){
    super();
  }

  public JsonException(String msg) {
    super(msg);
  }
}
