/*
 * Byte-writing sink with an enable switch and flush, each able to throw ZlibFormatException.
 */
package NorvaNo;

interface StreamWriter {
     public void setEnabled( boolean enabled ) throws ZlibFormatException;
     public void flush() throws ZlibFormatException;
     public void write(byte[] buf, int len) throws ZlibFormatException;
}
