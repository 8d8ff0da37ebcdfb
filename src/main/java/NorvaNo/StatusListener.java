/*
 * Single-method callback that receives an integer status code.
 */
package NorvaNo;

public interface StatusListener
{
	void onStatus(int status);
}
