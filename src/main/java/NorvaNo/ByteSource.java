package NorvaNo;

/**
*  input stream access to byte data.
*/

interface ByteSource {
   /**
    * Read failures surface as ZlibFormatException rather than IOException.
    */
   int read(byte[] outbuf, int len) throws ZlibFormatException;


   int available() throws ZlibFormatException;
}
