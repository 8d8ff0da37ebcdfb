/*
 * Name and value pair that sets its kind to 0 on construction.
 */
package NorvaNo;

public class DefaultOption extends BasicPair {
	
	public DefaultOption(Object name, Object value) {
		super(name, value);
		setKind(0);
	}
}
