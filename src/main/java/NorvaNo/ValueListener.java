/*
 * Callback that receives a timestamp and a byte count.
 */
package NorvaNo;

interface ValueListener {
	public void accept(long timestamp, int bytes);
}
