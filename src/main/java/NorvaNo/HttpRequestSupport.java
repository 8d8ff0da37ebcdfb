/*
 * Shared helpers for an HTTP operation: string fragments that declare its inputs and outputs,
 * checks on input values, and code that turns response cookies and headers into context outputs.
 * validateInputs rejects a missing url and any enumerated input outside its allowed set by
 * throwing PostException, and normalizeRedirectSetting maps the extra NOTHROW redirect value to
 * false on the config item. createRequestItem and createConnection build the request item and the
 * HttpRequestSettings, filling a default pool key and verbosity, while setCookieOutputs and
 * setHeaderOutputs publish what comes back.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Shared HTTP request support.
 */
class HttpRequestSupport {

	/**
	 * Static initializers run in textual order, so this field must stay above httpConfigXml, which
	 * appends it; moved below, that concatenation would append the text null instead.
	 */
	public static String responseOutputs =
		"<output name=statuscode     " +
		  "desc='The HTTP status code returned from the request.' />" +
		"<output name=content        " +
		  "desc='The content of the HTTP response.' />" +
		"<output name=cookie:*       " +
		  "desc='The cookies returned with the response.' />" +
		"<output name=allcookies     " +
		  "desc='All of the cookies from the response, returned as a " +
		  "single string.' />" +
		"<output name=header:*       " +
		  "desc='The headers returned with the response.' />";

	/**
	 * Describes the user, password and authscheme inputs; validateInputs checks none of the three,
	 * and httpConfigXml does not include this fragment.
	 */
	public static String authInputs =
		"<input name=user            " +
		  "desc='The username to authenticate with if the authscheme " +
		  "parameter is set to something other than None.' />" +
		"<input name=password        " +
		  "desc='The password to authenticate with if the authscheme " +
		  "parameter is set to something other than None.' />" +
		"<input name=authscheme      " +
		  "desc='The authorization mechanism to use. Only relevant if " +
		  "user and password are provided. Valid values are BASIC, DIGEST, " +
		  "and NTLM. Default is BASIC.' />";

	/**
	 * Only the version input among these is checked, by the last test in validateInputs.
	 */
	public static String oauthInputs =
		  "<input name='version' " +
          "desc='The OAuth version. Use OAuth to authorize the request. Default is Disabled. " +
		  "Valid values are Disabled,1.0,and 2.0. Default is Disabled' />" +
          "<input name='token' " +
          "desc='The request token for OAuth.'/>" +
          "<input name='token_secret' " +
          "desc='The request token secret. OAuth 1.0 only.'/>" +
          "<input name='sign_method' " +
          "desc='The signature method used to calculate the signature for OAuth 1.0. Valid values are MAC-SHA1 and PLAINTEXT. Default is HMAC-SHA1' />" +
          "<input name='client_id' " +
          "desc='The client Id. OAuth 1.0 only.'/>" +
          "<input name='client_secret' " +
          "desc='The client secret. OAuth 1.0 only.'/>";

	/**
	 * The names end in '#', the same suffix setCookieOutputs and setHeaderOutputs give to outputs
	 * that repeat.
	 */
	public static String paramInputs =
		  "<input name=paramname#  " +
		    "desc='The name for each parameter to pass with the request.'/>" +
		  "<input name=paramvalue# " +
		    "desc='The value for each parameter to pass with the request.'/>";

	/**
	 * Evaluated once at class load from the namespace declarations, the connection and SSL inputs,
	 * two ssl outputs and responseOutputs; the auth, OAuth and parameter fragments are kept
	 * separate.
	 */
	public static String httpConfigXml =
		NamespaceXml.declare("http") +
		NamespaceXml.declareChild("http", "header") +
		NamespaceXml.declareChild("http", "cookie") +
		"<ns prefix='ssl' name='http://www.rssbus.com/ns?ssl/' />" +
		"<input name='timeout'           " +
		  "desc='The timeout, in seconds, for the operation to complete. " +
		  "Zero (0) means no timeout. Default is 60' />" +
		"<input name='proxy_server'      " +
		  "desc='The IP address or host name of the proxy server used for " +
		  "the request. Source is proxy_server' />" +
		"<input name='proxy_auto'        " +
		  "desc='Whether or not the proxy should be detected from Windows " +
		  "system settings. This takes precedence over other proxy settings " +
		  "and is not available in Java. Source is proxy_auto. Valid values " +
		  "are TRUE and FALSE. Default is FALSE' />" +
		"<input name='proxy_port'        " +
		  "desc='The port number of the proxy server. Source is proxy_port' />" +
		"<input name='proxy_user'        " +
		  "desc='The user Id used to authenticate with the proxy server. " +
		  "Source is proxy_user' />" +
		"<input name='proxy_password'    " +
		  "desc='The password used to authenticate with the proxy server. " +
		  "Source is proxy_password' />" +
		"<input name='proxy_authscheme'  " +
		  "desc='The authentication scheme of the proxy server. " +
		  "Valid values are BASIC,DIGEST,NONE,NTLM, and NEGOTIATE. " +
		  "Default is BASIC' />" +
		"<input name='proxy_authtoken'   " +
		  "desc='The proxy authentication token.' />" +
		"<input name='proxy_ssltype'     " +
		  "desc='The SSL type of the proxy server. " +
		  "Valid value are AUTO, ALWAYS, NEVER, and TUNNEL. " +
		  "Default is AUTO' />" +
		"<input name='firewall_server'   " +
		  "desc='The IP address or host name of the firewall. " +
		  "Source is firewall_host' />" +
		"<input name='firewall_port'     " +
		  "desc='The port number of the firewall. Source is firewall_port' />" +
		"<input name='firewall_user'     " +
		  "desc='The user Id used to authenticate with the firewall. " +
		  "Source is firewall_user' />" +
		"<input name='firewall_password' " +
		  "desc='The password used to authenticate with the firewall. " +
		  "Source is firewall_password' />" +
		"<input name='firewall_type'     " +
		  "desc='The type of the firewall. Source is firewall_type. Valid " +
		  "values are NONE,TUNNEL,SOCKS4,and SOCKS5. Default is NONE' />" +
		"<input name='kerberoskdc'       " +
		  "desc='The KDC setting of Kerberos, available when authscheme is " +
		  "Negotiate. '/>" +
		"<input name='kerberosrealm'     " +
		  "desc='The Realm setting of Kerberos, available when authscheme is " +
		  "Negotiate. '/>" +
		"<input name=internalconfig#     " +
		  "desc='Sets an internal configuration setting.'/>" +
		"<input name='charset'           " +
		  "desc='The charset of the exchanged/transferred data. " +
		  "Default is UTF-8' />" +
		"<input name=httpversion      " +
		  "desc='Version of the HTTP protocol to use. " +
		  "Valid values are 1.0 and 1.1. Default is 1.1' />" +
		"<input name=cookie:*         " +
		  "desc='Any cookies to add to the request.' />" +
		"<input name=followredirects  " +
		  "desc='Whether or not to follow HTTP redirects. " +
		  "Valid values are TRUE and FALSE. Default is TRUE.' />" +
		"<input name=sslcert             " +
            "desc='The SSL certificate to be accepted from the server. Any other certificate " +
            "will be rejected. This can take the form of a full PEM certificate, the path to " +
            "a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 " +
            "thumbprint. If not specified any valid certificate will be accepted. " +
            "Default is TRUSTED' />" +
		    "<input name='sslclientcert'     " +
            "desc='The name of the certificate store for the client certificate.' />" +
            "<input name='sslclientcerttype' " +
            "desc='The store type of the client certificate. Valid values are USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,and XMLBLOB' />" +
            "<input name='sslclientcertpassword' " +
            "desc='The password of the client certificate.' />" +
            "<input name='sslclientcertsubject' " +
            "desc='The subject of the client certificate. Using an asterisk will find the first certificate in the store.' />" +
            "<input name='logfile'           " +
            "desc='The file where exchanged/transferred data is logged.'/>" +
            "<input name='verbosity'         " +
            "desc='The detail level to use when logging the exchanged/transferred data to the file specified by the logfile input.'/>" +
            "<output name=ssl:issuer          " +
            "desc='The issuer of the SSL certificate.' />" +
            "<output name=ssl:subject         " +
            "desc='The subject of the SSL certificate.' />" +
		responseOutputs;

	/**
	 * Validate standard HTTP request inputs.
	 */
	public static void validateInputs(RSBContext rsbContext)
			throws RSBException {

		// A null or empty url fails first, before any other input is looked at.
		if (StringUtil.isNullOrEmpty(rsbContext.getInput("url"))) {
			throw(new PostException("URL is requireed"));
		}

		// Each enumerated check below follows one pattern: an absent or empty value passes, and
		// any other value must equal one listed word ignoring case, so tunnel passes and SSL
		// throws.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("proxy_ssltype")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_ssltype"),"AUTO") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_ssltype"),"ALWAYS") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_ssltype"),"NEVER") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_ssltype"),"TUNNEL")){

				throw(new PostException(
				"ProxySSLType should be set to one of these values: " +
				"AUTO, ALWAYS, NEVER, TUNNEL"));
		}


		// Five proxy schemes are accepted, NONE and NEGOTIATE included.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("proxy_authscheme")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_authscheme"), "BASIC") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_authscheme"), "DIGEST") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_authscheme"), "NONE") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_authscheme"), "NTLM") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_authscheme"), "NEGOTIATE")){

				throw(new PostException(
				"ProxAuthScheme should be set to one of these values: " +
				"BASIC, DIGEST, NONE, NTLM, NEGOTIATE"));
		}

		// Only the words TRUE and FALSE pass, in any case, so values such as 1 or yes throw.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("proxy_auto")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_auto"), "TRUE") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("proxy_auto"), "FALSE")){

				throw(new PostException(
				"ProxyAuto should be set to one of these values: " +
				"TRUE,FALSE"));
		}

		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("firewall_type")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("firewall_type"), "NONE") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("firewall_type"), "TUNNEL") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("firewall_type"), "SOCKS4") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("firewall_type"), "SOCKS5")){

				throw(new PostException(
				"FirewallType should be set to one of these values: " +
				"NONE, TUNNEL, SOCKS4, SOCKS5"));
		}

		// Only the strings 1.0 and 1.1 pass; 2 or 1 on its own throw.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("httpversion")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("httpversion"), "1.0") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("httpversion"), "1.1")) {

			throw(new PostException("HttpVersion should be set to one of " +
			"these values: 1.0, 1.1"));
		}

		// NOTHROW passes here as a third value; normalizeRedirectSetting rewrites it to false on
		// the config item.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("followredirects")) &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("followredirects"), "TRUE") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("followredirects"), "FALSE") &&
			!StringUtil.equalsIgnoreCase(rsbContext.getInput("followredirects"), "NOTHROW")) {

			throw(new PostException("FollowRedirects should be set to one of " +
			"these values: TRUE,FALSE,NOTHROW"));
		}

		String pfxtypeStr = rsbContext.getInput("sslclientcerttype");
		if (!StringUtil.isNullOrEmpty(pfxtypeStr)) {
			int pfxtype = -1;
			// certStoreTypeCode returns -1 for a name it does not know, which is the only case
			// rejected; the -1 assigned just above is always overwritten.
			pfxtype = StringUtil.certStoreTypeCode(pfxtypeStr);
			if (pfxtype == -1) {
				throw(new PostException("Invalid SSLClientCertType value, refer to the documentation for a list of supported values"));
			}
		}
		
		// Tests the OAuth version input from oauthInputs against Disabled, 1.0 and 2.0, ignoring
		// case.
		if (!StringUtil.isNullOrEmpty(rsbContext.getInput("version")) &&
				!StringUtil.equalsIgnoreCase(rsbContext.getInput("version"), "Disabled") &&
				!StringUtil.equalsIgnoreCase(rsbContext.getInput("version"), "1.0") &&
				!StringUtil.equalsIgnoreCase(rsbContext.getInput("version"), "2.0")) {
		
					throw(new PostException("HttpVersion should be set to one of " +
					"these values: Disabled,1.0, 2.0"));
			}
	}

	/**
	 * Is this a redirect status code?
	 */
	public static boolean isRedirectStatus(HttpExchange httpExchange) {
		// Any status from 300 through 399 counts, including 304.
		return (httpExchange.getStatusCode() >= 300 &&
				httpExchange.getStatusCode() < 400);
	}

	/**
	 * Make sure FollowRedirects is set.
	 * Return true if we set it.
	 */
	public static boolean normalizeRedirectSetting(RSBItem httpConfig)
			throws RSBException {

		boolean set = false;
		// Only the value nothrow, in any case, is changed; an absent or other value is left as it
		// is and false is returned, so true tells the caller the config was rewritten.
		if (StringUtil.equalsIgnoreCase(httpConfig.getAttr("followredirects"), "nothrow")) {
			httpConfig.setAttr("followredirects", "false");
			set = true;
		}

		return(set);
	}

	/**
	 * Strip any non alpha-numeric character except '@' from a string.
	 */
	private static String stripNonAlphanumeric(String in)
			throws RSBException {

		// Keeps only ASCII letters, digits and '@': Set-Cookie becomes SetCookie, my_id becomes
		// myid, and an empty string stays empty.
		String out = "";

		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c == '@' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') ||
				(c >= 'a' && c <= 'z')) {

				out += c;
			}
		}

		return(out);
	}

	/**
	 * Set the cookie outputs from the hashtable.
	 */
	public static void setCookieOutputs(RSBContext rsbContext,
										Hashtable cookies)
			throws RSBException {

		// Built alongside the per-cookie outputs from the unstripped keys, one name=value; pair
		// per value; for {sid: 42, pref: [a, b]} it holds sid=42;pref=a;pref=b; though Hashtable
		// enumeration gives no fixed key order.
		String allcookies = "";
		Enumeration keys = cookies.keys();

		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();

			// A Vector value yields one '#'-suffixed output per element, each set under the same
			// name; any other value is cast to String, so other types throw ClassCastException.
			if (cookies.get(key) instanceof Vector) {
				Vector vValues = (Vector)cookies.get(key);
				for (int i = 0; i < vValues.size(); i++) {
					String value = (String)vValues.get(i);
					rsbContext.setOutput("cookie:" + stripNonAlphanumeric(key)
										+ "#", value);
					allcookies += key + "=" + value + ";";
				}
			} else {
				String value = (String)cookies.get(key);
				rsbContext.setOutput("cookie:" + stripNonAlphanumeric(key), value);
				allcookies += key + "=" + value + ";";
			}
		}

		// Set even when the table is empty, in which case the output is the empty string.
		rsbContext.setOutput("allcookies", allcookies);
	}

	/**
	 * Set the header outputs from the hashtable.
	 */
	public static void setHeaderOutputs(RSBContext rsbContext,
										Hashtable headers)
			throws RSBException {

		// Headers follow the cookie rules, stripped names and '#' for Vector values, but produce
		// no combined output.
		Enumeration keys = headers.keys();

		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();

			if (headers.get(key) instanceof Vector) {
				Vector vValues = (Vector)headers.get(key);
				for (int i = 0; i < vValues.size(); i++) {
					String outputValue = (String)vValues.get(i);
					rsbContext.setOutput("header:" + stripNonAlphanumeric(key)
										+ "#", outputValue);
				}
			} else {
				String value = (String)headers.get(key);
				rsbContext.setOutput("header:" + stripNonAlphanumeric(key), value);
			}
		}
	}

	/**
	 * Parse out the charset from a content-type header.
	 * Default to UTF-8 if there isn't one.
	 */
	public static String extractCharset(String contentTypeHeaderVal) {
		// The search for charset ignores case, so Charset= and CHARSET= are found too; a header
		// without it, or a null or empty header, gives utf-8.
		if (StringUtil.isNullOrEmpty(contentTypeHeaderVal) ||
			!contentTypeHeaderVal.toLowerCase().contains("charset")) {

			return("utf-8");

		}
		// Adding 8 skips the seven letters of charset and the one character after them; for
		// text/html; charset=ISO-8859-1; x=y the remainder is ISO-8859-1; x=y, cut at the
		// semicolon to ISO-8859-1.
		String charset = contentTypeHeaderVal.substring(
			contentTypeHeaderVal.toLowerCase().indexOf("charset") + 8);

		if (charset.contains(";")) {
			charset = charset.substring(0, charset.indexOf(";"));
		}

		// An empty value, as in text/plain; charset=;, also falls back to utf-8.
		if (StringUtil.isNullOrEmpty(charset)) {
			return("utf-8");
		}

		return(charset);
	}

	/**
	 * Encode the bytes of a string.
	 */
	public static String encodeBytesToString(String val)
			throws RSBException {

		// String.getBytes() uses the platform default charset, so the Base64 text for non-ASCII
		// input can differ between machines.
		return(StringUtil.asString(Base64Codec.encode(val.getBytes())));
	}

	/**
	 * Copy the RSBItem input data into an output item.
	 */
	public static RSBItem createRequestItem(RSBContext rsbContext)
			throws RSBException {

		RSBItem out = rsbContext.createItem();
		RSBItem in = rsbContext.getInputItem();

		StringUtil.copyAttributes(in, out, false);

		return(out);
	}

	/**
	 * Create the connection object and set the verbosity
	 * if one is specified.
	 */
	public static HttpRequestSettings createConnection(
		RSBContext rsbContext, RSBItem httpConfig)
			throws RSBException {

		// A count of zero or less means no connectionpoolkey attribute, and only then is HttpOps
		// set; an explicit key is kept.
		if (httpConfig.getAttrCount("connectionpoolkey") <= 0) {
			httpConfig.setAttr("connectionpoolkey", "HttpOps");
		}

		// Verbosity is copied from the context's Connection object only when the config leaves it
		// empty and that object exists; the cast assumes it is a ConnectionBase.
		if (StringUtil.isNullOrEmpty(httpConfig.getAttr("verbosity"))) {
			ConnectionBase connBase = (ConnectionBase)
				rsbContext.getObject("Connection");
			if (connBase != null) {
				httpConfig.setAttr("verbosity",
					connBase.getProperty("Verbosity"));
			}
		}

		// The settings are built from the adjusted config and the configuration parsed from the
		// context.
		return(new HttpRequestSettings(
			httpConfig, ConfigParser.fromContext(rsbContext)));
	}
}
