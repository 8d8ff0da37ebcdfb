package NorvaNo;

/**
 * A user's listener for the encoded output of an EncodingOutputStream.
 */
interface DataListener extends EncodedDataSink {
}
