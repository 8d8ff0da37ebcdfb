/*
 * A dialect that reports the product name Dynamics365. After the base configure step, it replaces
 * settings with a new object from createSettings and marks it enabled. acceptsUrl matches
 * non-empty URLs containing either given string.
 */
package NorvaNo;

public class Dynamics365Connection extends DialectBase {

	public Dynamics365Connection(ConnectionBase conn) {
		super(conn);
	}

	@Override
	public String getProductName() {
		return "Dynamics365";
	}

	@Override
	protected void configure(boolean isNew) throws Exception {
		super.configure(isNew);

		// Apply settings.
		applySettings();
	}

	public static boolean acceptsUrl(String url) {
		return !StringUtil.isEmpty(url) && (StringUtil.contains(url, "Dynamics365") ||
			StringUtil.contains(url, "cdata.jdbc.dynamics365.Dynamics365Driver"));
	}

	private void applySettings() {
		// Create settings object.
		settings = createSettings();

		// Enable this dialect.
		settings.enabled = true;
	}
}
