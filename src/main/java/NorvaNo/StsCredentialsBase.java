/*
 * Base for fetching temporary credentials from a security token service. prepareSignedRequest
 * builds the shared request: XML accept, form-encoded body, compression, masked credential fields,
 * a region-based endpoint and a UTC x-amz-date header. executeRequest sends a body and header
 * pairs through that request and can parse the reply into the four credential fields that the
 * getters return. With no service name set, the reply is read as JSON under /json/; otherwise it
 * is read as XML under <Service>Response/<Service>Result/Credentials.
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBException;
import rssbus.RSBItem;

public abstract class StsCredentialsBase {
	private String serviceName;
	protected String accessKeyId;
	protected String secretAccessKey;
	protected String sessionToken;
	protected String expiration;
	protected HttpRequestSettings request;
	protected String region;
	protected Clock clock;
	
	public abstract void configure(Connection2 connection, RSBItem config) throws RSBException;
	
	public void prepareSignedRequest(Connection2 connection, RSBItem config) throws RSBException {
		RSBItem instanceConfig = ItemFactory.create();
		// The signature key/value pair is held in a separate item that feeds only the
		// error-handling setup.
		StringUtil.setAttribute(instanceConfig, SignatureConstants.KEY, SignatureConstants.VALUE);
		this.request = new HttpRequestSettings(config, connection.getTransport());
		this.request.setAccept("application/xml");
		this.request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
		this.request.applyErrorHandling(instanceConfig);
		addSignedHeaderNames(this.request);
		// Region is the empty string when none can be determined, and the endpoint is derived from
		// it.
		this.region = StringUtil.defaultIfEmpty(getRegion(config), "");
		this.request.setUrl(getStsEndpoint(config, this.region));
		// The clock field keeps the same UTC instant that is written into x-amz-date.
		this.clock = Clock.now().toUtc();
		this.request.setHeader("x-amz-date", this.clock.format("yyyyMMdd'T'HHmmssZ"));
    }
	
	
	public void addSignedHeaderNames(final HttpRequestSettings httpRequestSettings) {
		httpRequestSettings.setGzipRequest(true);
		httpRequestSettings.setGzipResponse(true);
		// Keep the returned credentials out of the response logs.
		httpRequestSettings.getSensitiveResponseAttributes().add("AccessKeyId");
		httpRequestSettings.getSensitiveResponseAttributes().add("SecretAccessKey");
		httpRequestSettings.getSensitiveResponseAttributes().add("SessionToken");
	}
	
	public String executeRequest(HttpRequestSettings httpRequestSettings, String httpMethod, String postData, final ArrayList<String> customHeaders, final boolean autoParseCredentials) throws RSBException {
		HttpExchange httpExchange = null;
		try {
			httpExchange = new HttpExchange(httpRequestSettings);
			if (!StringUtil.isNullOrEmpty(postData)) {
				httpExchange.setBody(postData);
			}
			// Headers come as name/value pairs.
			if (customHeaders != null) {
				// The list must hold an even number of entries, each name followed by its value; a
				// header whose value is empty is skipped.
				for (int i = 0; i < customHeaders.size(); i += 2) {
		      		final String name = customHeaders.get(i);
		      		final String value = customHeaders.get(i + 1);
		    		if (!StringUtil.isNullOrEmpty(value)) {
		          		httpExchange.setHeader(name, value);
		        	}
		      	}
		    }
			// An empty or null method falls back to POST.
			final String method = StringUtil.defaultIfEmpty(httpMethod, "POST");
			final String response = new HttpExecutor().execute(httpExchange, method);
			if (autoParseCredentials) {
		      this.parseCredentials(response);
		    }
		    return response;
		  }
		finally {
		    if (httpExchange != null) {
		      httpExchange.close();
		    }
		  }
	}
	
	private void parseCredentials(final String response) throws RSBException {
		if (StringUtil.isNullOrEmpty(this.serviceName)) {
		      final JsonPath jsonPath = new JsonPath();
		      jsonPath.setStrict(true);
		      jsonPath.load(response);
		      jsonPath.validate();
		      final String prefix = "/json/";
		      // A reply that has both Code and Message is treated as an error and thrown, carrying
		      // the code.
		      if (jsonPath.exists(prefix + "Code") && jsonPath.exists(prefix + "Message")) {
		        final String code = extractValue(jsonPath, prefix + "Code", null);
		        final String message = extractValue(jsonPath, prefix + "Message", null);
		        throw ExceptionHelper.newException(new ErrorDetail.Builder().message(message).property("exception.code", code).build());
		      }
		      this.accessKeyId = extractValue(jsonPath, prefix + "AccessKeyId", "Unable to retrieve the AccessKeyID.");
		      this.secretAccessKey = extractValue(jsonPath, prefix + "SecretAccessKey", "Unable to retrieve the SecretAccessKey.");
		      this.expiration = extractValue(jsonPath, prefix + "Expiration", "Unable to retrieve the Expiration time.");
		      // The session token is read from SessionToken, falling back to Token; if both are
		      // empty, parsing fails.
		      this.sessionToken = StringUtil.defaultIfEmpty(extractValue(jsonPath, prefix + "SessionToken", null), extractValue(jsonPath, prefix + "Token", null));
		      if (StringUtil.isNullOrEmpty(this.sessionToken)) {
		        throw ExceptionHelper.create("Unable to retrieve the SessionToken.");
		      }
		    }
		else {
		      final XmlDocument xmlDocument = new XmlDocument();
		      xmlDocument.setStrict(true);
		      xmlDocument.load(response);
		      // For example, service name "AssumeRole" gives the prefix
		      // "/AssumeRoleResponse/AssumeRoleResult/Credentials/".
		      final String prefix = "/" + this.serviceName + "Response/" + this.serviceName + "Result/Credentials/";
		      this.accessKeyId = extractValue(xmlDocument, prefix + "AccessKeyId", "Unable to retrieve the AccessKeyID.");
		      this.secretAccessKey = extractValue(xmlDocument, prefix + "SecretAccessKey", "Unable to retrieve the SecretAccessKey.");
		      this.sessionToken = extractValue(xmlDocument, prefix + "SessionToken", "Unable to retrieve the SessionToken.");
		      this.expiration = extractValue(xmlDocument, prefix + "Expiration", "Unable to retrieve the Expiration time.");
		    }
		  }
	
	// Throws with the given message when the path is missing, unless no message is given.
	private static String extractValue(final Object obj, final String pathValue, final String message) throws RSBException {
		
		if(obj instanceof  XmlDocument)
		{
			Boolean retVal = ((XmlDocument)obj).exists(pathValue);
			if(retVal)
			{
				((XmlDocument)obj).select(pathValue);
				String value = ((XmlDocument)obj).getText();
				value= StringUtil.decodeValue(value, true);
				return value;
			}
		}
		else if (obj instanceof JsonPath) {
			Boolean retVal = ((JsonPath)obj).exists(pathValue);
			if(retVal)
			{
				((JsonPath)obj).select(pathValue);
				String value = ((JsonPath)obj).getText();
				value= StringUtil.decodeValue(value, true);
				return value;
			}
		}
		
		// A missing path with no message, or an object that is neither document type, yields "".
		if(!StringUtil.isNullOrEmpty(message))
		{
			throw ExceptionHelper.newException(new ErrorDetail.Builder().message(message).build());
		}
		return "";
		
	}
	
	public static String getRegion(RSBItem config) throws RSBException {
		String regionValue = config.getAttr("Region");
		// When normalization yields nothing, the default region is derived from the raw value.
		// Otherwise the raw value is returned as given, not the normalized one.
		String normalizedRegion = RegionUtils.normalizeRegion(regionValue);
		if(StringUtil.isNullOrEmpty(normalizedRegion))
		{
			regionValue = RegionUtils.defaultRegion(regionValue);
		}
		return regionValue;
    }
	
	public static String getStsEndpoint(RSBItem config, String region) throws RSBException {
		return StringUtil.defaultIfEmpty(config.getAttr("STSEndpointOverride"), "https://sts." + RegionUtils.toDomain(region) + "/");
	}
	
	public static String getRoleSessionName(final RSBItem rsbItem) throws RSBException {
		// Without _role_session_name, each call produces a fresh name of the form "Session_" plus
		// a random id.
		return StringUtil.defaultIfEmpty(rsbItem.getAttr("_role_session_name"), "Session_" + StringUtil.randomId());
	}
	
	public void setServiceName(final String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getAccessKeyId() {
		return this.accessKeyId;
	}
	
	public String getSecretAccessKey() {
		return this.secretAccessKey;
	}
	
	public String getSessionToken() {
		return this.sessionToken;
	}
	
	public String getExpiration() {
        return this.expiration;
    }
	
}
