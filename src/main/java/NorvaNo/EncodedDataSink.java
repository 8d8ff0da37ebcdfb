package NorvaNo;

/**
 * Receives the output of an encoder: a(data, offset, length) is called for each piece.
 */
interface EncodedDataSink {

   void a(byte[] data, int offset, int length);
}
