package NorvaNo;

/** Configuration helpers. */
public final class ConfigParser {
	private ConfigParser() {
	}
	/** Kinds of values. */
	public enum ValueKind { }
}
