package NorvaNo;

/**
 * Option created with type 0.
 */
public class DefaultOption extends BaseOption {
	
	public DefaultOption(Object name, Object value) {
		super(name, value);
		setType(0);
	}
}
