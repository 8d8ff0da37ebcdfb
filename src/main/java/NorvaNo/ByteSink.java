/*
 * Takes a slice of a byte array on each write, plus a separate flush.
 */
package NorvaNo;

public interface ByteSink {
	public void write(byte[] b, int offset, int len) throws Exception;
	public void flush() throws Exception;
}
