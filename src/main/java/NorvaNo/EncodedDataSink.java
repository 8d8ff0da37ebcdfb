package NorvaNo;

/**
 * Receives the output of an encoder: receive(data, offset, length) is called for each piece.
 */
interface EncodedDataSink {

   /**
    * Only data[offset] through data[offset + length - 1] belong to this piece.
    */
   void receive(byte[] data, int offset, int length);
}
