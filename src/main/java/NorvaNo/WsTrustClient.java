/*
 * Performs WS-Trust federated sign-in in two phases. authenticateFederated posts the login name to
 * the realm-discovery endpoint; when the realm reports a federated namespace, it downloads the STS
 * metadata, finds the SOAP action for the STS address, and stores the STS URL, action and issuer
 * on processedItem as wstrust_ attributes. issueToken reads those attributes from its own
 * properties argument, so they must be carried over before it is called. It then builds a SOAP
 * RequestSecurityToken envelope with the user's credentials, posts it, and returns the SAML
 * assertion XML. Every HTTP call goes through sendWithRetry, which takes its retry limits from the
 * shared ConnectionSettings.
 */
package NorvaNo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import rssbus.RSBException;
import rssbus.RSBItem;

public class WsTrustClient {

	/**
	 * Returns true only when RealmInfo has Success set to true, NameSpaceType equal to Federated
	 * and IsFederatedNS set to true. Any other answer returns false and leaves processedItem
	 * unchanged.
	 */
	public static boolean authenticateFederated(RSBItem properties, RSBItem processedItem,
			ConnectionSettings ctx) throws RSBException {
		boolean isFederated = false;

		String user = properties.getAttr("user");

		String body = "login=" + (user == null ? "null" : URLEncoder.encode(user, StandardCharsets.UTF_8)) + "&xml=1";
		HttpRequestSettings httpSettings = new HttpRequestSettings(properties, ctx.getTransport());
		// The login host depends on the AzureEnvironment connection setting; realm discovery is
		// always sent to its GetUserRealm.srf path.
		String url = AzureEndpoints.getLoginUrl(ctx.get("AzureEnvironment")) + "/GetUserRealm.srf";
		httpSettings.setUrl(url);
		httpSettings.setCharset("utf-8");
		httpSettings.setContentType("application/x-www-form-urlencoded");
		httpSettings.setTransport(ctx.getTransport());
		HttpExchange httpRequest = new HttpExchange(httpSettings, false);
		httpRequest.setBody(body);

		String xml = sendWithRetry("POST", httpRequest, ctx);

		XmlDocument xd = new XmlDocument();
		xd.load(xml);

		boolean successFound = false;
		xd.select("/" + "RealmInfo");

		// Looks among the nodes of the RealmInfo selection for one named Success whose value reads
		// as true. A missing or unparsable value counts as false.
		int count = xd.size();
		for (int i = 0; i < count; i++) {
			String elName = xd.nodeName(i);
			if (StringUtil.equals(elName, "Success")) {
				String elValue = xd.nodeValue(i);
				if (StringUtil.toBoolean(elValue, false)) {
					successFound = true;
					break;
				}
			}
		}

		if (successFound) {
			xd.select("/" + "RealmInfo/NameSpaceType");
			String nsType = xd.text();
			if (StringUtil.equals(nsType, "Federated")) {
				xd.select("/" + "RealmInfo/IsFederatedNS");
				String iswfns = xd.text();
				if (StringUtil.toBoolean(iswfns, false)) {
					if (StringUtil.equals(nsType, "Federated")) {
						xd.select("/" + "RealmInfo/STSAuthURL");
						String stsUrl = xd.text();
						xd.select("/" + "RealmInfo/MEXURL");
						String metadataUrl = xd.text();
						// The metadata comes from MEXURL, and the port whose address equals
						// STSAuthURL decides which binding's soapAction is used.
						String metadata = fetchMetadata(metadataUrl, properties, ctx);
						String soapAction = findSoapAction(stsUrl, metadata);
						xd.select("/" + "RealmInfo/CloudInstanceIssuerUri");
						String issuer = xd.text();
						// These three attributes are the inputs that buildRequestBody and
						// issueToken later read back.
						processedItem.setAttr("wstrust_stsurl", stsUrl);
						processedItem.setAttr("wstrust_action", soapAction);
						processedItem.setAttr("wstrust_issuer", issuer);
						isFederated = true;
					}
				}
			}
		}

		return isFederated;
	}

	/**
	 * Throws when buildRequestBody returns an empty body, which happens when wstrust_action is
	 * neither of the two WS-Trust Issue actions it has templates for.
	 */
	public static String issueToken(RSBItem properties, RSBItem processedItem,
			ConnectionSettings ctx) throws RSBException {

		String stsUrl = properties.getAttr("wstrust_stsurl");
		String action = properties.getAttr("wstrust_action");
		String body = buildRequestBody(properties, processedItem);
		String token = null;
		if (StringUtil.isEmpty(body)) {
			throw ExceptionHelper.newException(
					new ErrorDetail.Builder().formatMessage("Unknown ws-trust action '{0}'", action).build());
		}

		token = postTokenRequest(stsUrl, action, body, processedItem, ctx);
		return token;
	}

	/**
	 * Posts the SOAP envelope gzip-compressed and marks o:Password as a sensitive parameter for
	 * the HTTP settings. A SOAP fault becomes an exception; otherwise the method returns only the
	 * Assertion element's XML.
	 */
	private static String postTokenRequest(String url, String action, String body,
			RSBItem processedItem, ConnectionSettings ctx) throws RSBException {
		String xml;
		HttpRequestSettings httpSettings = new HttpRequestSettings(processedItem, ctx.getTransport());
		httpSettings.setUrl(url);
		httpSettings.setCharset("utf-8");
		httpSettings.setContentType("application/soap+xml");
		httpSettings.setGzipRequest(true);
		httpSettings.setSensitiveUrlParams("o:Password");
		httpSettings.setTransport(ctx.getTransport());
		HttpExchange httpRequest = new HttpExchange(httpSettings, false);
		httpRequest.setBody(body);

		xml = sendWithRetry("POST", httpRequest, ctx);

		// Checked before extraction, so a fault response never reaches the Assertion selection
		// below.
		RSBException ex = parseFault(xml);
		if (null != ex) {
			throw ex;
		}

		// In the 2005/02 response the RequestSecurityTokenResponse sits directly under Body, while
		// the 200512 response wraps it in a RequestSecurityTokenResponseCollection, so each action
		// needs its own path.
		if (action.equals("http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
			final XmlDocument xd = new XmlDocument();
			xd.load(xml);
			xd.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			xml = xd.xml();
		} else if (action.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
			final XmlDocument xd = new XmlDocument();
			xd.load(xml);
			xd.select(
					"/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
			xml = xd.xml();
		} else {
			xml = null;
		}

		return xml;
	}

	/**
	 * Plain GET with no content type. The raw metadata text is returned for findSoapAction to
	 * parse.
	 */
	private static String fetchMetadata(String url, RSBItem properties, ConnectionSettings ctx)
			throws RSBException {

		HttpRequestSettings httpSettings = new HttpRequestSettings(properties, ctx.getTransport());
		httpSettings.setUrl(url);
		httpSettings.setCharset("utf-8");
		httpSettings.setTransport(ctx.getTransport());
		HttpExchange httpRequest = new HttpExchange(httpSettings, false);

		String responseText = sendWithRetry("GET", httpRequest, ctx);
		return responseText;
	}

	// Finds the soap action of the binding named by the port whose address matches the STS url.
	private static String findSoapAction(String stsUrl, String metadata) {
		XmlDocument xd = new XmlDocument();
		xd.load(metadata);

		// Counts the children of definitions whose local name is binding. Because localName strips
		// the prefix, wsdl:binding counts too.
		int bindingCount = 0;
		String binding = "";
		xd.select("/definitions");
		int childCount = xd.childCount();
		for (int i = 0; i < childCount; i++) {
			boolean shouldNestedLoop = StringUtil.equals(localName(xd.elementName(i)), "binding");
			if (shouldNestedLoop) {
				bindingCount += 1;
			}
		}

		int pcount = 0;
		xd.select("/definitions/service");
		childCount = xd.childCount();
		for (int i = 0; i < childCount; i++) {
			boolean shouldNestedLoop = StringUtil.equals(localName(xd.elementName(i)), "port");
			if (shouldNestedLoop) {
				pcount += 1;
			}
		}
		String address = "";
		// The first port uses the unindexed path, and later ones use the 1-based index j+1. For
		// ports with locations A and B and stsUrl B, j=1 selects port[2], matches and stops. If no
		// port matches, binding keeps the last port's name.
		for (int j = 0; j < pcount; j++) {
			StringBuilder stringBuilder = new StringBuilder();

			if (j == 0) {
				xd.select(stringBuilder.append("/definitions/service/port").toString());
			} else {
				xd.select(stringBuilder.append("/definitions/service/port[").append(j + 1).append("]")
						.toString());
			}
			binding = getValueByName(xd, "name");

			// Extends the same builder, giving a path such as
			// /definitions/service/port[2]/address.
			xd.select(stringBuilder.append("/address").toString());
			address = getValueByName(xd, "location");
			if (address.equals(stsUrl)) {
				break;
			}

		}

		String action = "";
		// Every binding whose name equals the chosen port's name sets action from its first
		// operation/operation, so a later match overwrites an earlier one. With no match the
		// result is the empty string.
		for (int i = 0; i < bindingCount; i++) {
			StringBuilder stringBuilder = new StringBuilder();
			if (i == 0) {
				xd.select(stringBuilder.append("/definitions/binding").toString());
			} else {
				xd.select(
						stringBuilder.append("/definitions/binding[").append(i + 1).append("]").toString());
			}

			String binding_ = getValueByName(xd, "name");
			if (binding.equals(binding_)) {
				xd.select(stringBuilder.append("/operation/operation").toString());
				action = getValueByName(xd, "soapAction");
			}
		}

		return action;
	}

	/**
	 * Returns the current UTC time and the same time five minutes later, both without a zone
	 * suffix; the 200512 template appends Z after each.
	 */
	private static String[] createTimestamps() {
		String[] timestamps = new String[2];
		final Clock ct = Clock.now().toUtc();
		timestamps[0] = ct.format("yyyy-MM-dd'T'HH:mm:ss.fff");
		ct.addMinutes(5); // expiration time
		timestamps[1] = ct.format("yyyy-MM-dd'T'HH:mm:ss.fff");
		return timestamps;
	}

	/**
	 * Returns null for any action other than the two supported Issue URIs. User and password come
	 * from processedItem and are passed through StringUtil.escapeXml before they go into the XML.
	 */
	private static String buildRequestBody(final RSBItem properties, final RSBItem processedItem) throws RSBException {

		String body = null;

		String action = properties.getAttr("wstrust_action");
		String issuer = properties.getAttr("wstrust_issuer");
		String stsUrl = properties.getAttr("wstrust_stsurl");

		String user = StringUtil.escapeXml(processedItem.getAttr("user"));
		String password = StringUtil.escapeXml(processedItem.getAttr("password"));

		String template = null;
		if (StringUtil.equals(action, "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue")) {
			template = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
							+ "  <s:Header>" + "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
							+ "    <a:ReplyTo>" + "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>"
							+ "    </a:ReplyTo>"
							+ "    <a:To s:mustUnderstand=\"1\">%4$s</a:To>"
							+ "    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
							+ "      <o:UsernameToken>" + "        <o:Username>%1$s</o:Username>"
							+ "        <o:Password>%2$s</o:Password>" + "      </o:UsernameToken>" + "    </o:Security>" + "  </s:Header>"
							+ "  <s:Body>" + "    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
							+ "      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
							+ "        <a:EndpointReference>" + "          <a:Address>%3$s</a:Address>" + "        </a:EndpointReference>"
							+ "      </wsp:AppliesTo>" + "      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
							+ "      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
							+ "      <t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>" + "    </t:RequestSecurityToken>"
							+ "  </s:Body>"
							+ "</s:Envelope>";

			// Positional arguments: %1$s user, %2$s password, %3$s issuer as the AppliesTo
			// address, %4$s STS URL as the To header.
			body = String.format(template, user, password, issuer, stsUrl);

		} else if (StringUtil.equals(action, "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
			template = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"\n" +
					"    xmlns:a=\"http://www.w3.org/2005/08/addressing\"\n" +
					"    xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">\n" +
					"  <s:Header>\n" +
					"    <a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>\n"
					+
					"    <a:MessageID>urn:uuid:%5$s</a:MessageID>\n" +
					"    <a:ReplyTo>\n" +
					"      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>\n" +
					"    </a:ReplyTo>\n" +
					"    <a:To s:mustUnderstand=\"1\">%7$s</a:To>\n" +
					"    <o:Security s:mustUnderstand=\"1\"\n" +
					"        xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n"
					+
					"      <u:Timestamp u:Id=\"_0\">\n" +
					"        <u:Created>%1$sZ</u:Created>\n" +
					"        <u:Expires>%2$sZ</u:Expires>\n" +
					"      </u:Timestamp>\n" +
					"      <o:UsernameToken u:Id=\"uuid-14bed392-2320-44ae-859d-fa4ec83df57a-1\">\n" +
					"        <o:Username>%3$s</o:Username>\n" +
					"        <o:Password\n" +
					"            Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</o:Password>\n"
					+
					"      </o:UsernameToken>\n" +
					"    </o:Security>\n" +
					"  </s:Header>\n" +
					"  <s:Body>\n" +
					"    <t:RequestSecurityToken xmlns:t=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">\n" +
					"      <t:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</t:RequestType>%8$s\n" +
					"      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">\n" +
					"        <a:EndpointReference>\n" +
					"          <a:Address>%6$s</a:Address>\n" +
					"        </a:EndpointReference>\n" +
					"      </wsp:AppliesTo>\n" +
					"    </t:RequestSecurityToken>\n" +
					"  </s:Body>\n" +
					"</s:Envelope>";

			// Positional arguments: %1$s and %2$s are the created and expiry times, %3$s user,
			// %4$s password, %5$s a fresh UUID for MessageID, %6$s issuer, %7$s STS URL. %8$s is
			// an empty string, so nothing follows RequestType.
			String[] timestamps = createTimestamps();
			String token = "";
			body = String.format(template, timestamps[0], timestamps[1], user, password,
					UUID.randomUUID().toString(), issuer, stsUrl, token);
		}

		return body;
	}

	/**
	 * Strips everything up to the first colon, so wsdl:port becomes port; a name without a colon
	 * is returned unchanged. A null name throws NullPointerException at indexOf.
	 */
	private static String localName(String elName) {
		int p = elName.indexOf(':');
		if (p > -1) {
			return elName.substring(p + 1);
		}
		return elName;
	}

	/**
	 * Returns the value of the first node in the current selection whose name equals key, or the
	 * empty string when none matches.
	 */
	private static String getValueByName(XmlDocument xd, String key) {
		String value = "";
		int count = xd.size();
		for (int i = 0; i < count; i++) {
			String elName = xd.nodeName(i);
			boolean shouldNestedLoop = StringUtil.equals(elName, key);
			if (shouldNestedLoop) {
				value = xd.nodeValue(i);
				break;
			}
		}
		return value;
	}

	/**
	 * Sends the request, retrying only failures that ExceptionHelper.asRecoverable turns into an
	 * exception. A positive secondary code on that exception replaces the configured delay for
	 * this and all later waits. With maxRetries = 2 there are at most three attempts; the third
	 * failure is thrown whether or not it is recoverable.
	 */
	private static String sendWithRetry(String method, final HttpExchange httpRequest, ConnectionSettings ctx) throws RSBException {
		int retryDelay = RetryPolicy.getRetryDelay(ctx);
		int maxRetries = RetryPolicy.getMaxRetries(ctx);
		int retryCount = 0;

		String content = null;
		Exception lastError = null;
		HttpExecutor httpExecutor = null;
		while (true) {
			// A new executor for each attempt, so readErrorBody below reads the response of the
			// attempt that just failed.
			httpExecutor = new HttpExecutor();
			try {
				// Counted before the attempt, so the check in the catch compares the number of
				// attempts already made against maxRetries.
				retryCount += 1;
				content = httpExecutor.execute(httpRequest, method);
				lastError = null;
				break;
			} catch (Exception ex) {
				if (retryCount > maxRetries) {
					lastError = ex;
					break;
				}
				RSBException rex = ExceptionHelper.asRecoverable(ex);
				if (null != rex) {
					int d = ExceptionHelper.getSecondaryCode(rex);
					if (d > 0) {
						retryDelay = d;
					}
					// The retry is logged only when a transport is present; the wait happens
					// either way.
					if (null != ctx.getTransport()) {
						ctx.getTransport().log(1, LogCategory.RETRY, ExceptionHelper.format(
								"Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(retryCount),
								StringUtil.describe(rex)));
					}

					try {
						Thread.sleep(retryDelay);
					} catch (InterruptedException e) {
						ErrorLogger.log(e);
					}
				} else {
					// The error body is read, but lastError is also set, so the method throws
					// below instead of returning it.
					content = httpExecutor.readErrorBody();
					lastError = ex;
					break;
				}
			}
		}

		// RSBException failures have their category prefixes stripped; any other exception is
		// wrapped by asRsbExceptionDefault before it is thrown.
		if (null != lastError) {
			if (lastError instanceof RSBException) {
				lastError = ExceptionHelper.stripNumericCategory(
						ExceptionHelper.stripExceptionCategory((RSBException) lastError));
			} else {
				lastError = ExceptionHelper.asRsbExceptionDefault(lastError);
			}
			throw (RSBException) lastError;
		}

		return content;
	}

	/**
	 * Returns null when the body has no SOAP Fault. The id comes from Reason/Text, then
	 * Subcode/Value, then the fallback CoreException. A reason of Authentication Failure with no
	 * internal error detail yields the message [Authentication Failure].
	 */
	private static RSBException parseFault(String xml) {
		RSBException ex = null;
		String id = null;
		String description = null;

		XmlDocument xd = new XmlDocument();
		xd.setOption("ResolveXPathOnSet=true");
		xd.load(xml);
		if (xd.exists("/Envelope/Body/Fault")) {
			if (xd.exists("/Envelope/Body/Fault/Reason/Text")) {
				xd.select("/Envelope/Body/Fault/Reason/Text");
				id = xd.text();
			}

			if (StringUtil.isEmpty(id) && xd.exists("/Envelope/Body/Fault/Code/Subcode/Value")) {
				xd.select("/Envelope/Body/Fault/Code/Subcode/Value");
				id = xd.text();
			}

			if (StringUtil.isEmpty(id)) {
				id = "CoreException";
			}

			if (xd.exists("/Envelope/Body/Fault/Detail/error/internalerror/text")) {
				xd.select("/Envelope/Body/Fault/Detail/error/internalerror/text");
				description = xd.text();
			}
			if (StringUtil.isEmpty(description)) {
				ex = ExceptionHelper.newException(
						new ErrorDetail.Builder().formatMessage("[{0}]", new Object[] { id }).build());
			} else {
				ex = ExceptionHelper.newException(
						new ErrorDetail.Builder().formatMessage("[{0}] {1}", id, description).build());
			}
		}

		return ex;
	}

}
