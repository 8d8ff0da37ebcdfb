/*
 * Message carrying six optional integer indexes, each -1 when unset. toBytes writes each set index
 * as an unsigned-short tag from 1 to 6 followed by the int, sets message type 4 and stores the
 * result as the payload, then lets ProtoMessage produce the bytes. fromBytes reverses this,
 * reading tag and int pairs until the payload is exhausted. Bit 0x1 of the inherited flags marks
 * the message dirty.
 */
package NorvaNo;

class ColumnIndexes extends ProtoMessage {

	/**
	 * -1 means unset: such fields are not written, and a field absent from a parsed payload keeps
	 * its current value.
	 */
	private int schemaIndex = -1;
	private int catalogIndex = -1;
	private int tableIndex = -1;
	private int columnIndex = -1;
	private int rowIndex = -1;
	private int limitIndex = -1;

	public int getSchemaIndex() {
		return schemaIndex;
	}

	public int getCatalogIndex() {
		return catalogIndex;
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getLimitIndex() {
		return limitIndex;
	}

	public void setTableIndex(int table) {
		this.tableIndex = table;
	}

	public void setColumnIndex(int column) {
		this.columnIndex = column;
	}

	public boolean isDirty() {
		// Only the lowest bit is tested; markDirty leaves the other flag bits as they are.
		return (this.getFlags() & 0x1) == 0x1;
	}

	public void markDirty() {
		int newFlags = this.getFlags() | 0x1;
		this.setFlags(newFlags);
	}

	@Override
	public byte[] toBytes() {
		ProtoWriter sw = new ProtoWriter();

		// For example, with only tableIndex set to 7, the payload is tag 3 followed by the int 7.
		if (this.schemaIndex != -1) {
			sw.writeUnsignedShort(1);
			sw.writeInt(this.schemaIndex);
		}

		if (this.catalogIndex != -1) {
			sw.writeUnsignedShort(2);
			sw.writeInt(this.catalogIndex);
		}

		if (this.tableIndex != -1) {
			sw.writeUnsignedShort(3);
			sw.writeInt(this.tableIndex);
		}
		if (this.columnIndex != -1) {
			sw.writeUnsignedShort(4);
			sw.writeInt(this.columnIndex);
		}
		if (this.rowIndex != -1) {
			sw.writeUnsignedShort(5);
			sw.writeInt(this.rowIndex);
		}
		if (this.limitIndex != -1) {
			sw.writeUnsignedShort(6);
			sw.writeInt(this.limitIndex);
		}

		// Type and payload must be set before super.toBytes, which serializes them.
		this.setType(4);
		this.setPayload(sw.toByteArray());

		return super.toBytes();
	}

	@Override
	public void fromBytes(byte[] array) {
		// super.fromBytes runs first so that getPayload returns this message's payload.
		super.fromBytes(array);
		ProtoWriter sr = new ProtoWriter(this.getPayload());

		while (sr.remaining() > 0) {
			int tag = sr.readUnsignedShort();

			switch (tag) {
			case 1:
				this.schemaIndex = sr.readInt();
				break;
			case 2:
				this.catalogIndex = sr.readInt();
				break;
			case 3:
				this.tableIndex = sr.readInt();
				break;
			case 4:
				this.columnIndex = sr.readInt();
				break;
			case 5:
				this.rowIndex = sr.readInt();
				break;
			case 6:
				this.limitIndex = sr.readInt();
				break;
			// An unknown tag still has its int consumed, keeping later tag and value pairs
			// aligned.
			default:
				sr.readInt();
			}
		}
	}

}
