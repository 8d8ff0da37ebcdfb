package NorvaNo;

import java.io.FileInputStream;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class PostRequestOperation extends AbstractOperation implements
		RSBOperation {
	@Override
	public String info() {
		// The descriptor combines the shared HTTP, auth, OAuth and param input fragments from
		// HttpRequestSupport with the inputs specific to this operation.
		return "<rsb:info desc='Post data to a URL using the HTTP post method.'>"
				+ HttpRequestSupport.httpConfigXml + HttpRequestSupport.authInputs +
				HttpRequestSupport.oauthInputs + "<input name=header:name#" +
				"            desc='The name for each custom header to pass with the request.' />" +
				"<input name=header:value#" + "           desc='The value for each custom header to pass with the request.' />" +
				HttpRequestSupport.paramInputs +
				"<input name=url                 desc='The destination URL. It is required. Default is empty'/>" +
				"<input name=postdata            desc='Data to include in the post. Use file:// followed by a file path to post the contents of a file. Default is empty' />" +
				"<input name=contenttype         desc='The content type for the post. Default is application/x-www-form-urlencoded' />" +
				"<input name=formencoding        desc='When encoding paramname# and paramvalue#, the format to use. Valid values are URLENCODED and FORMDATA. Default is URLENCODED' />" +
				"<input name=method              desc='The HTTP Method. Valid values are POST,PUT, and PATCH. Default is POST' /></rsb:info>";
	}

	@Override
	public void exec(RSBContext context) throws RSBException {
		// An absent or empty method passes here and is defaulted later in sendRequest; any other
		// value besides PUT, PATCH or POST fails before any connection work starts.
		if (!StringUtil.isNullOrEmpty(context.getInput("method"))
				&& !StringUtil.equals(
						context.getInput("method"), "PUT")
				&& !StringUtil.equals(
						context.getInput("method"), "PATCH")
				&& !StringUtil.equals(
						context.getInput("method"), "POST")) {
			throw new PostException(
					"method should be set to one of these values: PUT, PATCH, POST");
		}

		// An empty formencoding is allowed, and sendRequest then treats the params as URL-encoded,
		// since only FORMDATA switches to multipart.
		if (!StringUtil.isNullOrEmpty(context.getInput("formencoding"))
				&& !StringUtil.equals(
						context.getInput("formencoding"), "URLENCODED")
				&& !StringUtil.equals(
						context.getInput("formencoding"), "FORMDATA")) {
			throw new PostException(
					"formencoding should be set to one of these values: URLENCODED, FORMDATA");
		}

		HttpRequestSupport.validateInputs(context);
		execute(context);
	}

	@Override
	protected void sendRequest(RSBContext context) throws RSBException {
		boolean redirectEnabled;
		String method = context.getInput("method");
		// With no method given, a putdata input selects PUT and anything else falls back to POST.
		if (StringUtil.isNullOrEmpty(method)) {
			if (!StringUtil.isNullOrEmpty(context
					.getInput("putdata"))) {
				method = "PUT";
			} else {
				method = "POST";
			}
		}

		// The false argument is the fallback used when Base64EncodeResponse is not supplied.
		boolean base64Response = StringUtil.toBoolean(context.getInput("Base64EncodeResponse"), false);

		if (StringUtil.equalsIgnoreCase(method, "POST") && StringUtil.isSecureRequest()) {
			StringUtil.setRequiredParams(context, (String[]) null);
		}

		this.context = context;
		ConnectionBase connection = (ConnectionBase) context
				.getObject("connection");
		RSBItem item = HttpRequestSupport.createRequestItem(context);
		// The redirect setting is read before sending so that a failed execute can be forgiven
		// later for redirect status codes.
		redirectEnabled = HttpRequestSupport.normalizeRedirectSetting(item);

		HttpRequestSettings settings = HttpRequestSupport.createConnection(context, item);
		settings.addInternalConfig("GetOn302Redirect=true");
		HttpExchange request = new HttpExchange(settings);
		// When both postdata and putdata are given, postdata wins.
		String postData = context.getInput("postdata");
		if (StringUtil.isNullOrEmpty(postData)) {
			postData = context.getInput("putdata");
		}
		String contentType = context.getInput("contenttype");
		String oauthVersion = context.getInput("version");
		StringBuffer postDataBuffer = new StringBuffer();
		byte[] postDataBlob = null;
		// With no body text at all, the body can only come from paramname/paramvalue pairs; with
		// neither, no body is set.
		if (StringUtil.isNullOrEmpty(postData)) {
			if (context.getInputCount("paramname") > 0) {
				int paramCount = context.getInputCount("paramname");
				// Names and values are matched by index, so three names with two values fail here.
				if (paramCount != context.getInputCount("paramvalue")) {
					throw new PostException(
							"Mismatch between the paramname and paramvalue parameters.");
				}

				boolean multiPartPost = StringUtil.equals(context
						.getInput("formencoding"), "FORMDATA");
				if (multiPartPost) {
					settings.setAcceptEncoding("MULTIPARTFORMDATA");
				}

				for (int i = 0; i < paramCount; i++) {
					String paramName = context.getInput("paramname", i);
					String paramValue = context.getInput("paramvalue", i);
					if (multiPartPost) {
						if (paramValue.startsWith("file:///")) {
							if (connection instanceof HttpConnection) {
								ConfigParser.configureConnection(
										(HttpConnection) connection, 8192,
										"httpPost");
							}

							try {
								request.addFormFile(paramName, StringUtil.readBytes(new FileInputStream(paramValue.substring("file:///"
												.length()))));
							} catch (Exception e) {
								throw new PostException(
										"Unable to open the file.");
							}
						} else {
							request.addFormField(paramName,
									paramValue);
						}

					} else {
						// URL-encoded bodies cannot carry files, so the prefix is rejected in this
						// mode.
						if (paramValue.startsWith("file:///")) {
							throw new PostException(
									"file:///filename is only supported for FORMDATA formencoding (URLENCODED,FORMDATA).");
						}

						// The separator goes before every pair except the first, giving for
						// example name=a&age=3.
						if (i > 0) {
							postDataBuffer.append("&");
						}

						postDataBuffer.append(paramName);
						postDataBuffer.append("=");
						if (!StringUtil.isNullOrEmpty(oauthVersion)
								&& oauthVersion.equals("1.0")) {
							postDataBuffer.append(StringUtil
									.urlEncodeV1(paramValue));
						} else {
							postDataBuffer.append(StringUtil
									.urlEncode(paramValue));
						}

					}
				}
			}
		} else if (postData.startsWith("file://")) {
			if (connection instanceof HttpConnection) {
				ConfigParser.configureConnection((HttpConnection) connection, 8192, "httpPost");
			}

			if (StringUtil.isNullOrEmpty(contentType)) {
				contentType = contentTypeFor(postData.substring(7));
			}

			try {
				postDataBlob = StringUtil.readBytes(new FileInputStream(StringUtil.stripFilePrefix(postData)));
			} catch (Exception e) {
				throw new PostException(e);
			}
		} else {
			// For raw text with no contenttype, POST defaults to form encoding and PUT or PATCH
			// defaults to text/html.
			if (StringUtil.isNullOrEmpty(contentType)) {
				if (StringUtil.equalsIgnoreCase(method, "POST")) {
					contentType = "application/x-www-form-urlencoded";
				} else {
					contentType = "text/html";
				}
			}

			// With a form content type the whole postdata string is URL-encoded as one value; any
			// other type sends it unchanged.
			if (contentType.equals("application/x-www-form-urlencoded")) {
				if (!StringUtil.isNullOrEmpty(oauthVersion)
						&& oauthVersion.equals("1.0")) {
					postDataBuffer.append(StringUtil.urlEncodeV1(postData));
				} else {
					postDataBuffer.append(StringUtil.urlEncode(postData));
				}
			} else {
				postDataBuffer.append(postData);
			}
		}

		// File bytes take precedence over the text buffer, and an empty buffer leaves the request
		// without a body.
		if (postDataBlob != null) {
			request.setBodyBytes(postDataBlob);
		} else if (postDataBuffer.length() > 0) {
			request.setBody(postDataBuffer.toString());
		}

		// Signing happens after the body is set, so the signer gets the same body bytes or text
		// that will be sent.
		if (!StringUtil.isNullOrEmpty(oauthVersion)
				&& (oauthVersion.equals("1.0") || oauthVersion.equals("2.0"))) {
			OAuthToken settingsOAuth = OAuthToken
					.fromContext(context);
			settingsOAuth.setRedirectPath(contentType);
			if (postDataBlob != null) {
				settingsOAuth.setPostData(StringUtil
						.bytesToString(postDataBlob));
			} else if (postDataBuffer.length() > 0) {
				settingsOAuth.setPostData(request.getRequestBody());
			}

			settings.setHeader("Authorization", AuthSigner.sign(
					settingsOAuth, method, settings.getUrl()));
		}

		// On the paramname path contentType is still whatever the input held, because only the
		// file and raw-text branches fill in a default.
		settings.setContentType(contentType);
		String redirectUrl = "";
		HttpExecutor executor = new HttpExecutor();
		try {
			// An RSBException is swallowed only when redirects are enabled and the request ended
			// on a redirect status; the request is closed either way before its response is read
			// below.
			executor.execute(request, method);
		} catch (RSBException e) {
			if (!(redirectEnabled && HttpRequestSupport.isRedirectStatus(request))) {
				throw e;
			}
		} finally {
			request.close();
		}

		String responseBody;
		// Base64 output keeps binary responses intact; otherwise the bytes are decoded with the
		// charset taken from the response.
		if (base64Response) {
			responseBody = StringUtil.encodeBase64(executor.getResponseBytes());
		} else {
			String contentTypeHeader = request.getResponseCharset();
			String charSet = HttpRequestSupport.extractCharset(contentTypeHeader);
			responseBody = StringUtil.toString(executor.getResponseBytes(), charSet);
		}
		context.setOutput("statuscode", String.valueOf(request.getStatusCode()));
		context.setOutput("rss:guid", HttpRequestSupport.encodeBytesToString(responseBody));

		// SSL details are output only when both issuer and subject are non-empty.
		if (!request.getSslIssuer().equals("") && !request.getSslSubject().equals("")) {
			context.setOutput("ssl:issuer", request.getSslIssuer());
			context.setOutput("ssl:subject", request.getSslSubject());
		}

		Hashtable responseHeaders = request.getResponseHeaders();
		Hashtable cookies = request.getCookies();
		HttpRequestSupport.setCookieOutputs(context, cookies);
		HttpRequestSupport.setHeaderOutputs(context, responseHeaders);
		context.setOutput("content", responseBody);
		// The pushed item is titled with the method and target, such as PUT followed by the url
		// input.
		context.pushItem(method
				+ " to " + context.getInput("url"), responseBody);
	}

	/**
	 * The extension is lowercased and compared with its leading dot, so photo.JPEG maps to
	 * image/jpeg, and unlisted extensions fall back to application/octet-stream.
	 */
	private static String contentTypeFor(String path) {
		String extension = StringUtil.toLowerCase(StringUtil
				.getExtension(StringUtil.getUrlPath(path), ""));
		if (extension.equals(".txt")) {
			return "text/plain";
		} else if (extension.equals(".xml")) {
			return "application/xml";
		} else if (extension.equals(".jpg") || extension.equals(".jpeg")) {
			return "image/jpeg";
		} else if (extension.equals(".png")) {
			return "image/png";
		} else if (extension.equals(".json")) {
			return "application/json";
		} else {
			return "application/octet-stream";
		}
	}
}
