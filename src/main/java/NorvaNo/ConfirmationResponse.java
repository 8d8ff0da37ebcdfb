/*
 * Decodes a confirmation record from a ResponseReader into an enumerated status, an optional
 * nested ResponseExtension and the raw bytes read between markStart and markedBytes.
 * getStatusMessage turns the status into readable text.
 */
package NorvaNo;

class ConfirmationResponse {
  public int status = -1;
  public ResponseExtension detail = null;
  public byte[] payload = Constants.EMPTY_BYTES;


  public void readFrom(ResponseReader reader) {
    reader.markStart();
    reader.beginRecord();
    status = reader.readEnumerated();

    if (reader.hasMore()) {
      int extTag = reader.peekTag();

      // For any tag other than 160 no case matches, so that element is not read here and detail
      // stays null.
      switch (extTag) {
        // optional context-specific [0] extension
        case 160:
          reader.beginRecord(extTag);
          detail = new ResponseExtension();
          detail.readFrom(reader);
          reader.endRecord();
          break;
      }

    }

    reader.endRecord();
    payload = reader.markedBytes();
  }


  public String getStatusMessage() {
    switch (status) {
      case 0:
        return "OK";
      case 1:
        return "Illegal confirmation request";
      case 2:
        return "Internal error in issuer";
      case 3:
        return "Try again later";
      case 5:
        return "Must sign the request";
      case 6:
        return "Request unauthorized";
    }

    // Code 4, any value outside 0–6, and the initial -1 left when readFrom never ran all end here.
    // For example, status 4 gives "Unknown response status: 4".
    return "Unknown response status: " + status;
  }
}
