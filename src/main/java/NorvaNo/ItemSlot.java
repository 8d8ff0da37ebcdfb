/*
 * Mutable holder pairing a position and length in a string buffer with a handler and pending text.
 */
package NorvaNo;

class ItemSlot
{
	public int pos = -1;
	public int len = -1;
	public StringValue buffer = null;
	public SlotHandler handler = null;
	public StringValue pending = new StringValue();
	
	public ItemSlot(int pos, int len, StringValue buffer)
	{
		this.pos = pos;
		this.len = len;
		this.buffer = buffer;
	}
}
