package NorvaNo;

class ItemSlot
{
	public int pos = -1;
	public int len = -1;
	public ByteStream buffer = null;
	public SlotHandler handler = null;
	/**
	 * Each slot gets its own empty pending stream. pos and len are -1 unless set.
	 */
	public ByteStream pending = new ByteStream();
	
	public ItemSlot(int pos, int len, ByteStream buffer)
	{
		this.pos = pos;
		this.len = len;
		this.buffer = buffer;
	}
}
