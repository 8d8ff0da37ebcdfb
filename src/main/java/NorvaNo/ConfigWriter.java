/*
 * Declares a status sink that accepts int-keyed text, label and description strings, plus byte
 * payloads.
 */
package NorvaNo;

public interface ConfigWriter extends BaseStatusSink {
	public void setText(int key, String value);

	public void setLabel(int key, String value);

	public void setDescription(int key, String value);

	public void setData(byte[] value);

	public void setRawData(byte[] value);
}
