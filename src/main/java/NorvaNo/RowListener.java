/*
 * Callback receiving row counts with a depth, and text with an operation code.
 */
package NorvaNo;

public interface RowListener {
	public void onCount(long rows, int depth);
    public void onText(int oper, String data);
}
