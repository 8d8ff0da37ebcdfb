package NorvaNo;

/**
 * Pairs an index with an item.
 */
class IndexedValue {
	/**
	 * Both fields are final, so a pair never changes after construction.
	 */
	public final int index;
	public final ItemDescriptor item;
	
    IndexedValue(int index, ItemDescriptor item) {
		this.index = index;
		this.item = item;
	}
}
