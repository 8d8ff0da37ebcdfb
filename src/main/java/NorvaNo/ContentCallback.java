/*
 * Pairs an accept test on a path and name with a receiver for named bytes.
 */
package NorvaNo;

interface ContentCallback {
	public void onContent(String name, byte[] data);
	public boolean accept(StringBuffer path, String name);
}
