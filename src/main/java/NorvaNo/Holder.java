package NorvaNo;

/**
 * A value holder that can report whether it is empty.
 */
interface Holder {
	boolean isEmpty();

	Object getValue();
}
