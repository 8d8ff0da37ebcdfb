package NorvaNo;

import java.util.Vector;

/**
 * A named block of name = value lines, such as one realm of the [capaths] section of a krb5
 * config: the key, then the names and values paired by index.
 */
class ValueHolder2 {
	public String key = "";
	/**
	 * Names and values pair by index, so an entry added to one must go into the other at the same
	 * position.
	 */
	public Vector<String> names = new Vector<String>();
	public Vector<String> values = new Vector<String>();
}
