package NorvaNo;

/** String helpers. */
public final class StringUtil {
	private StringUtil() {
	}
}
