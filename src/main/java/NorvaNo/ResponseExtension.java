package NorvaNo;

/**
 * The body of a {@link ConfirmationResponse} (its [0] part): the type of the response as an
 * object identifier ("1.3.6.1.5.5.7.48.1.1" for a basic response) and the encoded response.
 */
class ResponseExtension {
    public String type = "";
    public byte[] response = Constants.EMPTY_BYTES;

    public void readFrom(ResponseReader reader) {
        reader.beginRecord();
        type = reader.readObjectId();
        response = reader.readOctets();
        // Leaving the sequence skips any elements after the response, so trailing parts are
        // ignored.
        reader.endRecord();
    }
}
