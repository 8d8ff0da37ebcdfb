package NorvaNo;

/**
 * Writes bytes in hexadecimal text, blockSize bytes to a line (lines end with CRLF; 0 or less
 * means one line), to a sink in pieces of up to bufferSize bytes: encode(int) takes the next byte and
 * finish() ends the text, sending the last piece.
 */
class StreamEncoder {

   private static final byte[] DIGITS = "0123456789abcdef".getBytes();

   private final int blockSize;
   private final EncodedDataSink sink;
   private final byte[] out;
   private int outLength = 0;
   private int lineBytes = 0;

   /**
    * @param parent     the component the encoder works for (not needed for hex)
    * @param blockSize  input bytes a line
    * @param sink       receives the text
    * @param bufferSize the largest piece handed to the sink (0 or less: each line or byte at once)
    */
   StreamEncoder(Object parent, int blockSize, EncodedDataSink sink, int bufferSize) {
      this.blockSize = blockSize;
      this.sink = sink;
      // Pieces are at most max(bufferSize, 4) bytes, so a bufferSize of 0 or less gives 4-byte
      // pieces.
      this.out = new byte[Math.max(bufferSize, 4)];
   }

   /** Encodes one byte (0 to 255). */
   public void encode(int value) {
      // The CRLF comes before the next line's first byte, so the text never ends with one.
      // blockSize 2, bytes 1, 2, 3: "0102\r\n03".
      if (blockSize > 0 && lineBytes == blockSize) {
         put((byte) '\r');
         put((byte) '\n');
         lineBytes = 0;
      }
      put(DIGITS[(value >> 4) & 0xF]);
      put(DIGITS[value & 0xF]);
      lineBytes++;
   }

   /** Ends the text: sends what is left. */
   public void finish() {
      flush();
   }

   private void put(byte b) {
      // A full piece is sent only when another byte comes. finish() sends the last, partial piece.
      if (outLength == out.length) {
         flush();
      }
      out[outLength++] = b;
   }

   private void flush() {
      if (outLength > 0) {
         sink.receive(out, 0, outLength);
         outLength = 0;
      }
   }
}
