package NorvaNo;

/**
 * The namespace declarations of operation info markup: a prefix and its
 * http://www.rssbus.com/ns?prefix/ name, as in "&lt;ns prefix='ssl' name='http://www.rssbus.com/ns?ssl/' /&gt;".
 */
final class NamespaceXml {
	private NamespaceXml() {
	}

	/** The declaration of a prefix: &lt;ns prefix='http' name='http://www.rssbus.com/ns?http/' /&gt;. */
	static String declare(String prefix) {
		return "<ns prefix='" + prefix + "' name='http://www.rssbus.com/ns?" + prefix + "/' />";
	}

	/**
	 * The declaration of a prefix below another: declareChild("http", "header") gives
	 * &lt;ns prefix='header' name='http://www.rssbus.com/ns?http/header/' /&gt;.
	 */
	static String declareChild(String parent, String prefix) {
		return "<ns prefix='" + prefix + "' name='http://www.rssbus.com/ns?" + parent + "/" + prefix + "/' />";
	}
}
