/*
 * Sends one GET built from the context inputs and turns the response into outputs.
 * HttpRequestSupport supplies the request item, redirect setting and connection settings.
 * Paramname/paramvalue pairs are URL-encoded onto the query, and OAuth 1.0/2.0 adds a signed
 * Authorization header. Status, optional SSL details, cookies, headers and content become outputs,
 * and the content is pushed as an item.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * The httpGet operation: gets a URL (with paramname#/paramvalue# added to its query string and
 * header:name#/header:value# as headers), with the authentication, OAuth, proxy and firewall
 * inputs of {@link HttpRequestSupport}, and pushes the status, the content, the headers and the
 * cookies of the response.
 */
public class HttpGetOperation extends AbstractOperation implements RSBOperation {
	@Override
	public String info() {
		return "<rsb:info desc='Gets the content of a URL using the HTTP get method.'>"
				+ HttpRequestSupport.httpConfigXml + HttpRequestSupport.authInputs + HttpRequestSupport.oauthInputs
				+ "<input name=header:name# desc='The name for each custom header to pass with the request.' />"
				+ "<input name=header:value# desc='The value for each custom header to pass with the request.' />"
				+ HttpRequestSupport.paramInputs
				+ "<input name=url desc='The URL to get. It is required.'/></rsb:info>";
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		HttpRequestSupport.validateInputs(context);
		execute(context);
	}

	@Override
	protected void sendRequest(RSBContext context) throws RSBException {
		RSBItem item = HttpRequestSupport.createRequestItem(context);
		boolean redirectNoThrow = HttpRequestSupport.normalizeRedirectSetting(item);
		HttpRequestSettings settings = HttpRequestSupport.createConnection(context, item);

		int count = context.getInputCount("paramname");
		// Names and values pair by index, so unequal counts throw before the URL is touched.
		if (count != context.getInputCount("paramvalue")) {
			throw new PostException("Mismatch between the paramname and paramvalue parameters.");
		}
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(StringUtil.urlEncode(context.getInput("paramname", i), true)).append('=')
					.append(StringUtil.urlEncode(context.getInput("paramvalue", i), true));
		}
		String url = settings.getUrl();
		if (query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			settings.setUrl(url);
		}

		String oauthVersion = context.getInput("version");
		if ("1.0".equals(oauthVersion) || "2.0".equals(oauthVersion)) {
			// The signature uses the final URL, so the added query parameters are covered by it.
			settings.setHeader("Authorization", AuthSigner.sign(OAuthToken.fromContext(context), "GET", url));
		}

		HttpExchange request = new HttpExchange(settings);
		HttpExecutor executor = new HttpExecutor();
		String content = "";
		try {
			content = executor.execute(request, "GET");
		} catch (RSBException e) {
			// With redirectNoThrow, a failure on a redirect status is swallowed and content stays
			// empty, so that status and its headers are still reported. Any other failure
			// propagates after the finally block closes the exchange.
			if (!(redirectNoThrow && HttpRequestSupport.isRedirectStatus(request))) {
				throw e;
			}
		} finally {
			request.close();
		}

		context.setOutput("statuscode", String.valueOf(request.getStatusCode()));
		// SSL outputs are set only when both issuer and subject are non-empty.
		if (!request.getSslIssuer().equals("") && !request.getSslSubject().equals("")) {
			context.setOutput("ssl:issuer", request.getSslIssuer());
			context.setOutput("ssl:subject", request.getSslSubject());
		}
		Hashtable cookies = request.getCookies();
		Hashtable headers = request.getResponseHeaders();
		HttpRequestSupport.setCookieOutputs(context, cookies);
		HttpRequestSupport.setHeaderOutputs(context, headers);
		context.setOutput("content", content);
		context.pushItem("GET " + context.getInput("url"), content);
	}
}
