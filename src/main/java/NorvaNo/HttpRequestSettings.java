/*
 * Collects the settings for one HTTP request from an RSBItem's attributes into mutable fields,
 * which callers then read back through getters. initialize runs fixed steps in order: keep-alive,
 * URL, pool key, user agent, headers, SSL and content options, authentication, transport, logging,
 * miscellaneous and error handling, timeout, proxy, firewall, internal config strings, and
 * callback. Any exception from a step is rethrown as an RSBException. The logging step reads
 * authScheme, which the authentication step sets, so that order must be kept. Afterwards
 * getAllHeaders merges custom headers with header-like properties, isTextContentType checks the
 * binary content-type table, and internalConfigs carries "Name=value" strings that usesSecurityApi
 * and hasInternalConfig search.
 */
package NorvaNo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A plain mutable holder. The no-argument constructor leaves every field at its declared default,
 * and the two RSBItem constructors fill the fields through initialize.
 */
public class HttpRequestSettings {

    /**
     * Entries are whole "Name=value" strings. usesSecurityApi and hasInternalConfig compare each
     * entire entry ignoring case, so a lookup must match an entry exactly apart from case.
     */
    private List<String> internalConfigs = new ArrayList<>();
    /**
     * setSensitiveUrlParams replaces this list rather than merging into it, and
     * applyLoggingOptions may then append "Authorization" to the new list.
     */
    private ArrayList<String> sensitiveUrlParams = new ArrayList<>();
    private ArrayList<String> sensitiveResponseAttributes = new ArrayList<>();
    private ArrayList<String> sensitiveCookies = new ArrayList<>();
    private ArrayList<String> sensitiveFormFields = new ArrayList<>();
    private ArrayList<String> sensitiveHeaders = new ArrayList<>();

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Raw Hashtable keyed by the header name exactly as given, so lookups are case-sensitive and a
     * later setHeader with the same name replaces the earlier value; Hashtable also rejects null
     * keys and values.
     */
    private Hashtable headers = new Hashtable();
    private Hashtable<String, String> formFields = new Hashtable<>();
    /**
     * Maps a lower-cased media type, without parameters, to an encoding label. Only
     * markBinaryContentType writes to this map, and it always writes "binary".
     */
    private Hashtable<String, String> contentTypeEncodings = new Hashtable<>();

    private HttpTransport transport;
    private HttpLogger logger;

    /* 3. STRING PROPERTIES  */

    private String accept = null;
    private String authorization = null;
    private String authScheme = null;
    /**
     * Kept unless applyMiscOptions finds a non-empty charset attribute.
     */
    private String charset = "utf-8";
    private String acceptEncoding = null;
    private String connectionPoolKey = null;
    private String connectionId = null;
    private String userQueryId = null;
    /**
     * Kept unless the contenttype attribute is non-empty; getAllHeaders sends this as Content-Type
     * whenever it is non-empty.
     */
    private String contentType = "application/x-www-form-urlencoded";
    private String httpVersion = null;
    private String ifModifiedSince = null;
    private String kerberosSpn = null;
    private String kerberosRealm = null;
    private String kerberosKdc = null;
    private String kerberosServiceRealm = null;
    private String kerberosServiceKdc = null;
    private String kerberosToken = null;
    private String kerberosTicketCache = null;
    private String kerberosKeytabFile = null;
    private String kerberosEncryptionTypes = null;
    private String localhost = null;
    private String localFile = null;
    private String password = null;
    private String referer = null;
    private String sslCert = null;
    private String sslClientCert = null;
    private String sslClientCertPassword = null;
    private String sslClientCertSubject = null;
    private String sslClientCertType = null;

    /* 4. INTEGER PROPERTIES  */

    private int maxConnections = -1;

    /* 5. BOOLEAN PROPERTIES */

    private boolean kerberosUseTcp = true;

    protected String url = null;
    /**
     * setInputStream sets this to true when it stores a non-null stream; setHasInputStream can
     * change it independently of inputStream.
     */
    private boolean hasInputStream = false;
    private String httpMethod = "POST";
    private String user = null;
    private String userAgent = null;
    /**
     * Also the fallback in parseTriState, so an unparsable followredirects value leaves the
     * redirect limit at its current value, 1 by default.
     */
    private int maxRedirects = 1;

    private boolean useKeepAlive = true;
    private boolean useCompression = true;
    /**
     * Used as the fallback when initialize parses the timeout attribute.
     */
    private int timeout = 60;
    private int responseSizeLimit = -1;
    /**
     * Used as the fallback by setTransferDataLimit(String) when the attribute is absent or does
     * not parse.
     */
    private int transferDataLimit = 102400;
    /**
     * Used as the fallback for the HttpInBufferSize attribute in applySecurityOptions.
     */
    private int httpInBufferSize = 262144;

    /* 6. OTHER */

    private boolean gzipRequest = false;
    private boolean gzipResponse = false;
    private boolean preAuthenticate = false;
    private boolean negotiateAuth = false;
    private boolean useNtlmV1 = false;
    private boolean allowGetWithPostData = false;
    private boolean encodeUrl;
    private boolean allowAnyCertificate = false;

    private String logFile = null;

    /**
     * Stays at -1 unless setVerbosity runs, and applyLoggingOptions calls it only when the
     * verbosity attribute is non-empty.
     */
    private int verbosity = -1;
    private String testFile = null;
    private boolean testFileByteData = false;
    private GeneratedTestFile generatedTestFile = null;
    private String errorMessageEncoding = null;
    /**
     * These three Vectors only grow: each applyErrorHandling call and each add method appends, and
     * nothing in this class clears them.
     */
    private Vector<String> errorCodePaths = new Vector<>();
    private Vector<String> errorMessagePaths = new Vector<>();
    private Vector<ErrorRetryRule> errorRetryRules = new Vector<>();
    /**
     * Starts empty; applyMiscOptions or setPlatformErrors replaces the whole array rather than
     * adding to it.
     */
    private String[] platformErrors = new String[0];
    private boolean retryEnabled = true;
    /**
     * Both status-code arrays start empty and are replaced wholesale whenever their attribute or
     * key is supplied.
     */
    private int[] retryStatusCodes = new int[0];
    private int[] keyNotFoundStatusCodes = new int[0];

    //proxy&firewall options
    private String proxyServer = null;
    /**
     * applyProxyOptions overwrites this default with the raw proxy_auto attribute.
     */
    private String proxyAuto = "false";
    /**
     * Stays at -1 only until applyProxyOptions runs, which falls back to 0 when proxy_port does
     * not parse.
     */
    private int proxyPort = -1;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyAuthScheme = null;
    private String proxyAuthToken = null;
    /**
     * Kept as "auto" unless the proxy_ssltype attribute is non-null.
     */
    private String proxySslType = "auto";
    private String proxyExceptions = null;

    private String firewallPassword = null;
    private int firewallPort = 0;
    private String firewallServer = null;
    private String firewallType = null;
    private String firewallUser = null;

    public HttpRequestSettings(RSBItem input, HttpTransport transport, HttpCallback callback) throws RSBException {
        initialize(input, transport, callback);
    }

    public HttpRequestSettings(RSBItem input, HttpTransport transport) throws RSBException {
        initialize(input, transport, null);
    }

    /**
     * Leaves every field at its default, including a null logger and transport, until a setter or
     * initialize fills them.
     */
    public HttpRequestSettings() { }

    public void initialize(RSBItem input, HttpTransport transport) throws RSBException {
        initialize(input, transport, null);
    }


    /**
     * Reads the options in the order listed, and later steps depend on earlier ones: the
     * Authorization sensitivity check in applyLoggingOptions needs authScheme from
     * applyAuthOptions. Validation failures, such as a bad URL scheme, proxy server or HTTP
     * version, stop the sequence at that step and leave the remaining settings at their defaults.
     */
    public void initialize(RSBItem input, HttpTransport transport, HttpCallback callback) throws RSBException {

        try {

            // UseKeepAlive Option
            useKeepAlive = StringUtil.toBoolean(input.getAttr("usehttpkeepalive"), true);

            // Url Option
            if (this.url == null) {
                String url = parseUrl(input);
                // parseUrl returns the raw attribute, so a null result is skipped here and the
                // field stays null.
                if (url != null && url.length() > 0) {
                    this.setUrl(url);
                }
            }

            // ConnectionPoolKey Option
            this.connectionPoolKey = input.getAttr("connectionpoolkey");

            // UserAgent Option
            this.setUserAgent(input.getAttr("useragent"));

            // Headers Options
            applyHeaders(input);

            // SSL Options
            applySecurityOptions(input);

            // Basic Options and Authentication...
            applyAuthOptions(input);

            // HTTPTransport
            this.setTransport(transport);

            // Logging Options
            applyLoggingOptions(input);

            // Miscellaneous Options
            applyMiscOptions(input);

            // Timeout Option
            this.setTimeout(StringUtil.toInt(input.getAttr("timeout"), this.timeout));

            // Proxy Options
            applyProxyOptions(input);

            // Firewall
            applyFirewallOptions(input);

            // HttpTransport Config Options
            applyInternalOptions(input);

            // Callback
            this.setCallback(callback);

        } catch (Exception ex) {
            // Every exception from the steps, including RSBExceptions thrown by validation, goes
            // through asRsbExceptionDefault, so callers only see RSBException.
            throw ExceptionHelper.asRsbExceptionDefault((Throwable) ex);
        }

    }


    /**
     * header:name and header:value are parallel indexed lists, paired by position into the headers
     * table.
     */
    private void applyHeaders(RSBItem input) throws RSBException {
        if (input.getAttrCount("header:name") > 0) {
            // Uses the shorter list. For example, three names and two values give two headers, and
            // the third name is dropped.
            int numHeaders = Math.min(input.getAttrCount("header:name"), input.getAttrCount("header:value"));
            for (int i = 0; i < numHeaders; i++) {
                setHeader(input.getAttr("header:name", i), input.getAttr("header:value", i));
            }
        }

        int numCookies = Math.max(input.getAttrCount("cookiename"), input.getAttrCount("cookievalue"));
        for (int i = 0; i < numCookies; i++) {
            addFormField(input.getAttr("cookiename", i), input.getAttr("cookievalue", i));
        }
    }

    /**
     * Reads SSL client-certificate options, sets up the logger, and applies content and transfer
     * options, then registers the default binary media types.
     */
    private void applySecurityOptions(RSBItem input) throws RSBException {
        setSslCert(input.getAttr("sslcert"));
        setLocalhost(input.getAttr("localhost"));
        setSslClientCert(input.getAttr("SSLClientCert"));
        setSslClientCertPassword(input.getAttr("SSLClientCertPassword"));
        // An empty or missing SSLClientCertSubject becomes "*".
        setSslClientCertSubject(StringUtil.isNullOrEmpty(input.getAttr("SSLClientCertSubject")) ? "*" : input.getAttr("SSLClientCertSubject"));
        setSslClientCertType(input.getAttr("SSLClientCertType"));

        try {
            // setLogger substitutes HttpLoggers.DEFAULT if Opener.open returns null. Any exception
            // from open is rewrapped with a message that includes its own error text.
            setLogger(Opener.open(input));
        } catch (Exception ex) {
            throw ExceptionHelper.wrapWithMessage(ex, HttpMessages.message("Could not initialize platform trust store. Error: {0}", StringUtil.getErrorMessage(ex)).getText());
        }

        // A missing or empty contenttype keeps the current value, which is the form-urlencoded
        // default unless changed.
        if (!StringUtil.isNullOrEmpty(input.getAttr("contenttype"))) {
            setContentType(input.getAttr("contenttype"));
        }
        // setHttpVersion throws for anything other than empty, "1", "1.0", "1.1" or "2.0", which
        // aborts initialize at this point.
        setHttpVersion(input.getAttr("httpversion"));
        setTransferDataLimit(input.getAttr("TransferDataLimit"));
        setIfModifiedSince(input.getAttr("ifmodifiedsince"));
        // parseTriState maps followredirects: "True" gives 1, "False" gives 0, and a number is
        // used as given.
        setMaxRedirects(parseTriState(input.getAttr("followredirects")));
        setAccept(input.getAttr("accept"));
        setReferer(input.getAttr("referer"));
        setLocalFile(input.getAttr("localfile"));
        setAcceptEncoding(input.getAttr("contentencoding"));
        setHttpInBufferSize(StringUtil.toInt(input.getAttr("HttpInBufferSize"), this.httpInBufferSize));
        setAllowGetWithPostData(StringUtil.toBoolean(input.getAttr("AllowGETwithPostData"), this.allowGetWithPostData));

        // These types are marked as binary every time initialize runs. Marking is idempotent,
        // since markBinaryContentType only puts the same key with "binary".
        String defaultBinaryTypes [] = { "application/x-protobuf", "application/grpc", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.spreadsheetml.document", "application/vnd.openxmlformats-officedocument.presentationml.document", "application/octet-stream", "application/x-thrift", "application/zip", "application/x-zip-compressed", "application/x-gzip", "application/x-tar" };
        setEncodeUrl(StringUtil.toBoolean(input.getAttr("EnableHttpRequestMetrics"), false));
        for (String ct : defaultBinaryTypes) {
            markBinaryContentType(ct);
        }
    }

    /**
     * Reads credentials, the Authorization value and the Kerberos settings, all taken from
     * attributes without validation.
     */
    private void applyAuthOptions(RSBItem input) throws RSBException {
        setUser(input.getAttr("user"));
        setPassword(input.getAttr("password"));
        setAuthScheme(input.getAttr("authscheme"));
        setUseNtlmV1(StringUtil.toBoolean(input.getAttr("usentlmv1"), false));
        // When a test file is configured, Authorization is built as "Basic " plus the base64 of
        // "user:password" from the raw attributes, and the authentication attribute is ignored.
        if (!StringUtil.isNullOrEmpty(input.getAttr("__httptestfile"))) {
            setAuthorization("Basic " +
                    StringUtil.base64Encode(
                            input.getAttr("user") +
                                    ":" +
                                    input.getAttr("password")
                    )
            );
        } else {
            setAuthorization(input.getAttr("authentication"));
        }
        setKerberosSpn(input.getAttr("kerberosspn"));
        setKerberosRealm(input.getAttr("kerberosrealm"));
        setKerberosKdc(input.getAttr("kerberoskdc"));
        setKerberosServiceRealm(input.getAttr("kerberosservicerealm"));
        setKerberosServiceKdc(input.getAttr("kerberosservicekdc"));
        setKerberosToken(input.getAttr("kerberostoken"));
        setKerberosTicketCache(input.getAttr("kerberosTicketCache"));
        setKerberosKeytabFile(input.getAttr("kerberosKeytabFile"));
        setKerberosEncryptionTypes(input.getAttr("kerberosEncryptionTypes"));
        // A missing kerberosUseTCP attribute gives true, matching the field default.
        setKerberosUseTcp(StringUtil.parseBoolean(input.getAttr("kerberosUseTCP"), true));

    }

    /**
     * Everything here is gated on a non-empty verbosity attribute. Without it, the log file,
     * connection and query ids, and both sensitive lists keep their defaults even if those
     * attributes are set.
     */
    private void applyLoggingOptions(RSBItem input) throws RSBException {
        if (!StringUtil.isNullOrEmpty(input.getAttr("verbosity"))) {
            setLogFile(input.getAttr("logfile"));
            setVerbosity(input.getAttr("verbosity"));
            setPreAuthenticate(StringUtil.toBoolean(input.getAttr("hidingrequest"), false));
            setNegotiateAuth(StringUtil.toBoolean(input.getAttr("hidingresponse"), false));
            setConnectionId(input.getAttr("connectionid"));
            setUserQueryId(input.getAttr("userqueryid"));

            // This local shadows the field of the same name, so the field must be reached through
            // this.
            String sensitiveUrlParams = input.getAttr("sensitiveurlparams");
            if (!StringUtil.isNullOrEmpty(sensitiveUrlParams)) {
                setSensitiveUrlParams(sensitiveUrlParams);
                // Relies on authScheme already set by applyAuthOptions. The check ignores case, so
                // "BASIC" also adds Authorization, but only when sensitiveurlparams was non-empty.
                if (authScheme != null && StringUtil.equalsIgnoreCase(authScheme, "basic")) {
                    this.sensitiveUrlParams.add("Authorization");
                }
            }

            // A missing or empty list leaves the previous sensitive response attributes in place.
            String sensitiveResponseAttributes = input.getAttr("sensitiveresponseattributes");
            if (!StringUtil.isNullOrEmpty(sensitiveResponseAttributes)) {
                setSensitiveResponseAttributes(sensitiveResponseAttributes);
            }
        }
    }

    /**
     * Reads the attachment, charset, retry and error options, gzip flags and internal test-file
     * options; each one is applied only when its attribute is present.
     */
    private void applyMiscOptions(RSBItem input) throws RSBException {
        if (!StringUtil.isNullOrEmpty(input.getAttr("attachfile"))) {
            // Opens the file at once. If it cannot be opened, the RSBException from setInputFile
            // aborts initialize.
            setInputFile(input.getAttr("attachfile"));
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("charset"))) {
            setCharset(input.getAttr("charset"));
        }
        // retryEnabled changes only when the attribute is present; a value that does not parse
        // gives true.
        if (!StringUtil.isNullOrEmpty(input.getAttr("retryoncommonerror"))) {
            setRetryEnabled(StringUtil.toBoolean(input.getAttr("retryoncommonerror"), true));
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("platformerrors"))) {
            // The split entries are copied one by one into a new array of the same length,
            // replacing any earlier platform errors.
            String[] userPlatformErrors = StringUtil.splitList(input.getAttr("platformerrors"), true);
            this.platformErrors = new String[userPlatformErrors.length];
            for (int i = 0; i < this.platformErrors.length; i++) {
                this.platformErrors[i] = userPlatformErrors[i];
            }
        }

        // Error handling runs inside this step, so retry codes, error paths and retry rules come
        // from the same RSBItem and are appended to any already present.
        applyErrorHandling(input);

        // The gzip flags keep their false defaults unless their attributes are non-empty.
        if (!StringUtil.isNullOrEmpty(input.getAttr("encodingsensitiveattributes"))) {
            setGzipResponse(StringUtil.toBoolean(input.getAttr("encodingsensitiveattributes"), false));
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("encodingsensitivepostdata"))) {
            setGzipRequest(StringUtil.toBoolean(input.getAttr("encodingsensitivepostdata"), false));
        }

        // INTERNAL TEST FILE OPTIONS
        this.testFile = input.getAttr("__httptestfile");
        // Falls back to the current value, false by default.
        this.testFileByteData = StringUtil.toBoolean(input.getAttr("__httpTestFileIsByteData"), this.testFileByteData);
        String genTestFile = input.getAttr("__genhttptestfile");
        String genTestFileParams = input.getAttr("__genhttptestfileparams");
        String genTestFileStreamDir = input.getAttr("__genhttptestfilestreamdir");

        // A generated test file is created only when its name is non-empty; the stream directory
        // and parameters are passed on as read and may be null.
        if (!StringUtil.isNullOrEmpty(genTestFile)) {
            this.generatedTestFile = GeneratedTestFile.create(genTestFile, genTestFileStreamDir, genTestFileParams);
        }
    }

    /**
     * Reads the proxy options. Only the server goes through a validating setter; the others are
     * assigned directly.
     */
    private void applyProxyOptions(RSBItem input) throws RSBException {
        // setProxyServer rejects a scheme prefix or a numeric port suffix and throws, which stops
        // initialize.
        this.setProxyServer(input.getAttr("proxy_server"));
        this.proxyAuto = input.getAttr("proxy_auto");
        // Falls back to 0, not to the field's initial -1, when proxy_port is missing or does not
        // parse.
        this.proxyPort = StringUtil.toInt(input.getAttr("proxy_port"), 0);
        this.proxyUser = input.getAttr("proxy_user");
        this.proxyPassword = input.getAttr("proxy_password");
        if (input.getAttr("proxy_ssltype") != null) {
            this.proxySslType = input.getAttr("proxy_ssltype");
        }
        this.proxyAuthToken = input.getAttr("proxy_authtoken");
        this.proxyAuthScheme = input.getAttr("proxy_authscheme");
        this.proxyExceptions = input.getAttr("proxy_exceptions");
    }

    private void applyFirewallOptions(RSBItem input) throws RSBException {
        this.firewallServer = input.getAttr("firewall_server");
        this.firewallPort = StringUtil.toInt(input.getAttr("firewall_port"), 0);
        this.firewallUser = input.getAttr("firewall_user");
        this.firewallPassword = input.getAttr("firewall_password");
        // A missing firewall_type becomes an empty string rather than null.
        this.firewallType = StringUtil.valueOrDefault(input.getAttr("firewall_type"), "");
    }

    /**
     * Turns attributes into "Name=value" strings in internalConfigs. Indexed internalconfig
     * entries come first, then derived entries, and AlwaysFireStartTransfer is always added last.
     */
    private void applyInternalOptions(RSBItem input) throws RSBException {
        if (input.getAttrCount("internalconfig") > 0) {
            int configParams = input.getAttrCount("internalconfig");
            for (int i = 0; i < configParams; i++) {
                this.addInternalConfig(input.getAttr("internalconfig", i));
            }
        }

        String recordToFile = input.getAttr("recordtofile");
        if (!StringUtil.isNullOrEmpty(recordToFile)) {
            // The value is wrapped in double quotes, so recordtofile set to log.txt becomes
            // RecordToFile="log.txt".
            this.addInternalConfig("RecordToFile=\"" + recordToFile + "\"");
        }
        // Because of the else-if, at most one security API entry is added, and
        // UseInternalSecurityAPI wins when both attributes are true.
        if (StringUtil.toBoolean(input.getAttr("UseInternalSecurityAPI"), false)) {
            this.addInternalConfig("UseInternalSecurityAPI=true");
        } else if (StringUtil.toBoolean(input.getAttr("UseManagedSecurityAPI"), false)) {
            this.addInternalConfig("UseManagedSecurityAPI=true");
        }
        if (StringUtil.toBoolean(input.getAttr("UsePlatformHTTP"), false)) {
            this.addInternalConfig("UsePlatformHTTPClient=true");
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("SSLEnabledProtocols"))) {
            this.addInternalConfig("SSLEnabledProtocols=" + input.getAttr("SSLEnabledProtocols"));
        }
        if (StringUtil.toBoolean(input.getAttr("PreAuthenticate"), false)) {
            this.addInternalConfig("PreAuthenticate=true");
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("PostDataAfterNegotiate"))) {
            // Added only when the attribute is present; the value is normalized to true or false,
            // and a value that does not parse gives true.
            this.addInternalConfig("PostDataAfterNegotiate=" + StringUtil.toBoolean(input.getAttr("PostDataAfterNegotiate"), true));
        }
        // Always appended, so every initialize adds one more entry; a missing attribute yields
        // "AlwaysFireStartTransfer=true".
        this.addInternalConfig("AlwaysFireStartTransfer=" + StringUtil.toBoolean(input.getAttr("AlwaysFireStartTransfer"), true));
    }

    /**
     * Private and called only from initialize; the callback field it sets is declared at the
     * bottom of the class.
     */
    private void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Opens a FileInputStream on the given path and stores it through setInputStream. Any failure,
     * such as a missing file or null path, is rewrapped with a generic message.
     */
    public void setInputFile(String inputFile) throws RSBException {
        try {
            setInputStream(new FileInputStream(inputFile));
        } catch (Exception e) {
            throw ExceptionHelper.wrapWithMessage(e, HttpMessages.message("Unable to open the file.").getText());
        }
    }

    /**
     * A null stream is ignored, so the previous stream and the hasInputStream flag both stay as
     * they were.
     */
    public void setInputStream(InputStream inputStream) throws RSBException {
        if (inputStream != null) {
            this.inputStream = inputStream;
            this.hasInputStream = true;
        }
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public String getAuthorization() {
        return authorization;
    }


    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Hashtable<String, String> getFormFields() {
        return formFields;
    }

    /**
     * Stored in a Hashtable, so adding the same field again replaces its value.
     */
    public void addFormField(String field, String value) {
        formFields.put(field, value);
    }

    /**
     * Keys are lower-cased, so "Application/Zip" is stored as "application/zip" and later matched
     * in any case.
     */
    public void markBinaryContentType(String contentType) {
        contentTypeEncodings.put(contentType.toLowerCase(), "binary");
    }

    /**
     * Defaults to text: a null or empty type, or any type never marked, returns true. Only types
     * marked through markBinaryContentType return false.
     */
    public boolean isTextContentType(String contentType) {
        boolean result = true;
        if (StringUtil.isNullOrEmpty(contentType))
            return result;

        // Lower-cases the value and keys on the part before the first ";". For example,
        // "Application/Zip; name=x" looks up "application/zip", finds "binary" and returns false.
        String [] contentTypeParts = StringUtil.split(contentType.toLowerCase(), true, ";");
        String key = contentTypeParts[0];
        if (contentTypeEncodings.containsKey(key)) {
            result = contentTypeEncodings.get(key).equals("text");
        }

        return result;
    }

    public List<String> getInternalConfigs() {
        return internalConfigs;
    }

    public void addInternalConfig(String internalConfig) {
        internalConfigs.add(internalConfig);
    }

    /**
     * True when any entry equals one of the two security API strings, ignoring case. Entries such
     * as "UseInternalSecurityAPI=false" or ones with extra spaces do not count.
     */
    public boolean usesSecurityApi() {
        for (String config : internalConfigs) {
            if (StringUtil.equalsIgnoreCase(config, "UseInternalSecurityAPI=true")) {
                return true;
            } else if (StringUtil.equalsIgnoreCase(config, "UseManagedSecurityAPI=true")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Compares the whole entry, not just the name, so hasInternalConfig("PreAuthenticate=true")
     * matches but hasInternalConfig("PreAuthenticate") does not.
     */
    public boolean hasInternalConfig(String configParam) {
        for (String config : internalConfigs) {
            if (StringUtil.equalsIgnoreCase(config, configParam)) {
                return true;
            }
        }
        return false;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getUserQueryId() {
        return userQueryId;
    }

    public void setUserQueryId(String userQueryId) {
        this.userQueryId = userQueryId;
    }

    public String getConnectionPoolKey() {
        return connectionPoolKey;
    }

    public void setConnectionPoolKey(String connectionPoolKey) {
        this.connectionPoolKey = connectionPoolKey;
    }

    public String getAcceptEncoding() {
        return acceptEncoding;
    }

    public void setAcceptEncoding(String acceptEncoding) {
        this.acceptEncoding = acceptEncoding;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public boolean isGzipRequest() {
        return gzipRequest;
    }

    public void setGzipRequest(boolean gzipRequest) {
        this.gzipRequest = gzipRequest;
    }

    public void setGzipResponse(boolean gzipResponse) {
        this.gzipResponse = gzipResponse;
    }

    public boolean isGzipResponse() {
        return gzipResponse;
    }

    /**
     * Status-code lists are replaced when present, while error-code paths, message paths and retry
     * rules are appended. Calling this twice therefore doubles the paths and rules.
     */
    public void applyErrorHandling(RSBItem input) throws RSBException {
        if (!StringUtil.isNullOrEmpty(input.getAttr("retrystatuscodes"))) {
            // Each comma-separated entry is parsed as an integer, so "500,503" becomes the array
            // {500, 503}.
            String[] retryStatusCodeStrings = StringUtil.splitList(input.getAttr("retrystatuscodes"), true);
            this.retryStatusCodes = new int[retryStatusCodeStrings.length];
            for (int i = 0; i < retryStatusCodeStrings.length; i++) {
                this.retryStatusCodes[i] = StringUtil.parseInt(retryStatusCodeStrings[i]);
            }
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("keynotfoundstatuscodes"))) {
            String[] keyNotFoundStatusCodeStrings = StringUtil.splitList(input.getAttr("keynotfoundstatuscodes"), true);
            this.keyNotFoundStatusCodes = new int[keyNotFoundStatusCodeStrings.length];
            for (int i = 0; i < keyNotFoundStatusCodeStrings.length; i++) {
                this.keyNotFoundStatusCodes[i] = StringUtil.parseInt(keyNotFoundStatusCodeStrings[i]);
            }
        }
        if (!StringUtil.isNullOrEmpty(input.getAttr("errormessageencoding"))) {
            setErrorMessageEncoding(input.getAttr("errormessageencoding"));
        }

        // Every indexed errorcodepath value is added in order, and errormessagepath values are
        // added the same way below.
        int numErrorCodePaths = input.getAttrCount("errorcodepath");
        if (numErrorCodePaths > 0) {
            for (int i = 0; i < numErrorCodePaths; i++) {
                this.errorCodePaths.add(input.getAttr("errorcodepath", i));
            }
        }

        int numErrorMessagePaths = input.getAttrCount("errormessagepath");
        if (numErrorMessagePaths > 0) {
            for (int i = 0; i < numErrorMessagePaths; i++) {
                this.errorMessagePaths.add(input.getAttr("errormessagepath", i));
            }
        }

        // Builds one rule per errorretrypath index, with errorretryvalue taken from the same
        // index. The single retrymatch value is shared by every rule.
        int errorRetryPaths = input.getAttrCount("errorretrypath");
        if (errorRetryPaths > 0) {
            String retryMatch = input.getAttr("retrymatch");
            for (int i = 0; i < errorRetryPaths; i++) {
                ErrorRetryRule retryRule = new ErrorRetryRule();
                retryRule.setPath(input.getAttr("errorretrypath", i));
                retryRule.setValue(input.getAttr("errorretryvalue", i));
                // Per-rule limits apply only where their list reaches that index. For example,
                // three paths with one errormaxreqretries value set max retries only on the first
                // rule, and a value that does not parse gives -1.
                if (input.getAttrCount("errormaxreqretries") > i) {
                    retryRule.setMaxRetries(StringUtil.toInt(input.getAttr("errormaxreqretries", i), -1));
                }
                if (input.getAttrCount("errorretrywaittime") > i) {
                    retryRule.setWaitTime(StringUtil.toInt(input.getAttr("errorretrywaittime", i), -1));
                }
                retryRule.setMatch(retryMatch);
                this.errorRetryRules.add(retryRule);
            }
        }
    }

    /**
     * Same settings as the RSBItem variant, but read from a table of string arrays. Single-valued
     * keys such as errormessageencoding and retrymatch use only the first element.
     */
    public void applyErrorHandling(Hashtable<String, String[]> handling) throws RSBException {
        String[] retryStatusCodes = handling.get("retrystatuscodes");
        // A present but empty array replaces the codes with an empty array.
        if (retryStatusCodes != null) {
            this.retryStatusCodes = new int[retryStatusCodes.length];
            for (int i=0; i<retryStatusCodes.length; i++) {
                this.retryStatusCodes[i] = StringUtil.parseInt(retryStatusCodes[i]);
            }
        }
        String[] errorMessageEncoding = handling.get("errormessageencoding");
        if (errorMessageEncoding != null && errorMessageEncoding.length > 0) {
            setErrorMessageEncoding(errorMessageEncoding[0]);
        }
        String[] errorCodePaths = handling.get("errorcodepath");
        if (errorCodePaths != null) {
            for (int i=0; i<errorCodePaths.length; i++) {
                this.errorCodePaths.add(errorCodePaths[i]);
            }
        }
        String[] errorMessagePaths = handling.get("errormessagepath");
        if (errorMessagePaths != null) {
            for (int i=0; i<errorMessagePaths.length; i++) {
                this.errorMessagePaths.add(errorMessagePaths[i]);
            }
        }
        String[] errorRetryPaths = handling.get("errorretrypath");
        // Retry rules are built only when at least one path is given; a missing retrymatch leaves
        // each rule's match null.
        if (errorRetryPaths != null && errorRetryPaths.length > 0) {
            String retryMatch = null;
            String[] retryMatches = handling.get("retrymatch");
            if (retryMatches != null && retryMatches.length > 0)
                retryMatch = retryMatches[0];

            String[] errorRetryValues = handling.get("errorretryvalue");
            String[] errorMaxReqRetries = handling.get("errormaxreqretries");
            String[] errorRetryWaitTimes = handling.get("errorretrywaittime");
            for (int i=0; i<errorRetryPaths.length; i++) {
                ErrorRetryRule retryRule = new ErrorRetryRule();
                retryRule.setPath(errorRetryPaths[i]);
                retryRule.setValue(errorRetryValues[i]);
                if (errorMaxReqRetries != null && errorMaxReqRetries.length > i) {
                    retryRule.setMaxRetries(StringUtil.toInt(errorMaxReqRetries[i], -1));
                }
                if (errorRetryWaitTimes != null && errorRetryWaitTimes.length > i) {
                    retryRule.setWaitTime(StringUtil.toInt(errorRetryWaitTimes[i], -1));
                }
                retryRule.setMatch(retryMatch);
                this.errorRetryRules.add(retryRule);
            }
        }
    }

    public void addErrorCodePath(String errorCodePath) {
        this.errorCodePaths.add(errorCodePath);
    }

    public void addErrorMessagePath(String errorMessagePath) {
        this.errorMessagePaths.add(errorMessagePath);
    }

    public Vector<String> getErrorCodePaths() {
        return errorCodePaths;
    }

    public String getErrorMessageEncoding() {
        return errorMessageEncoding;
    }

    public void setErrorMessageEncoding(String errorMessageEncoding) {
        this.errorMessageEncoding = errorMessageEncoding;
    }

    public Vector<String> getErrorMessagePaths() {
        return errorMessagePaths;
    }

    public String getFirewallPassword() {
        return firewallPassword;
    }

    public void setFirewallPassword(String firewallPassword) {
        this.firewallPassword = firewallPassword;
    }

    public int getFirewallPort() {
        return firewallPort;
    }

    public void setFirewallPort(int firewallPort) {
        this.firewallPort = firewallPort;
    }

    public String getFirewallServer() {
        return firewallServer;
    }

    public void setFirewallServer(String firewallServer) {
        this.firewallServer = firewallServer;
    }

    public String getFirewallType() {
        return firewallType;
    }

    public void setFirewallType(String firewallType) {
        this.firewallType = firewallType;
    }

    public String getFirewallUser() {
        return firewallUser;
    }

    public void setFirewallUser(String firewallUser) {
        this.firewallUser = firewallUser;
    }

    public Hashtable getHeaders() {
        return headers;
    }

    /**
     * Works on a shallow clone, so the stored headers are never changed. Header-like properties
     * are put after the custom headers, so a custom header stored under the exact key
     * "Content-Type" is overridden by the contentType property.
     */
    public Hashtable getAllHeaders() {
        Hashtable ret = (Hashtable) headers.clone();

        if (!StringUtil.isNullOrEmpty(getAuthorization())){
            ret.put("Authorization", getAuthorization());
        }

        if (!StringUtil.isNullOrEmpty(getUserAgent())) {
            ret.put("User-Agent", getUserAgent());
        }

        if (!StringUtil.isNullOrEmpty(getAccept())) {
            ret.put("Accept", getAccept());
        }

        if (!StringUtil.isNullOrEmpty(getAcceptEncoding())) {
            ret.put("Accept-Encoding", getAcceptEncoding());
        }

        if (!StringUtil.isNullOrEmpty(getContentType())) {
            ret.put("Content-Type", getContentType());
        }

        if (!StringUtil.isNullOrEmpty(getIfModifiedSince())) {
            ret.put("If-Modified-Since", getIfModifiedSince());
        }

        if (!StringUtil.isNullOrEmpty(getReferer())) {
            ret.put("Referer", getReferer());
        }

        return ret;
    }

    /**
     * Returns null when the exact, case-sensitive key is absent.
     */
    public String getHeader(String key) {
        String ret = null;

        if (headers.containsKey(key)) {
            ret = (String) headers.get(key);
        }

        return ret;
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(int maxRedirects) throws RSBException {
        this.maxRedirects = maxRedirects;
    }

    public boolean isPreAuthenticate() {
        return preAuthenticate;
    }

    public void setPreAuthenticate(boolean preAuthenticate) throws RSBException {
        this.preAuthenticate = preAuthenticate;
    }

    public boolean isNegotiateAuth() {
        return negotiateAuth;
    }

    public void setNegotiateAuth(boolean negotiateAuth) throws RSBException {
        this.negotiateAuth = negotiateAuth;
    }

    public String getTestFile() {
        return testFile;
    }

    public void setTestFile(String testFile) {
        this.testFile = testFile;
    }

    public boolean isTestFileByteData() {
        return testFileByteData;
    }

    public void setTestFileByteData(boolean testFileByteData) {
        this.testFileByteData = testFileByteData;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    /**
     * Empty or null gives "1.1", and "1" or "1.0" gives "1.0". "1.1" and "2.0" are accepted as
     * they are; anything else, including "2", throws.
     */
    public void setHttpVersion(String httpVersion) throws RSBException {
        if (StringUtil.isNullOrEmpty(httpVersion)) {
            this.httpVersion = "1.1";
        } else {
            String normalized = httpVersion;
            if (normalized.equals("1.0") || normalized.equals("1")) {
                this.httpVersion = "1.0";
            } else if (normalized.equals("1.1")) {
                this.httpVersion = "1.1";
            } else if (normalized.equals("2.0")) {
                this.httpVersion = "2.0";
            } else {
                throw HttpMessages.error("Unknown HTTP Protocol version: {0}", normalized);
            }
        }
    }

    public String getIfModifiedSince() {
        return ifModifiedSince;
    }

    public void setIfModifiedSince(String ifModifiedSince) {
        this.ifModifiedSince = ifModifiedSince;
    }

    public boolean isUseNtlmV1() {
        return useNtlmV1;
    }

    public void setUseNtlmV1(boolean useNtlmV1) {
        this.useNtlmV1 = useNtlmV1;
    }

    public boolean isAllowGetWithPostData() {
        return allowGetWithPostData;
    }

    public void setAllowGetWithPostData(boolean allowGetWithPostData) {
        this.allowGetWithPostData = allowGetWithPostData;
    }

    public String getKerberosSpn() {
        return kerberosSpn;
    }

    public void setKerberosSpn(String kerberosSpn) {
        this.kerberosSpn = kerberosSpn;
    }

    public String getKerberosRealm() {
        return kerberosRealm;
    }

    public void setKerberosRealm(String kerberosRealm) {
        this.kerberosRealm = kerberosRealm;
    }

    public String getKerberosKdc() {
        return kerberosKdc;
    }

    public void setKerberosKdc(String kerberosKdc) {
        this.kerberosKdc = kerberosKdc;
    }

    public String getKerberosServiceRealm() {
        return kerberosServiceRealm;
    }

    public void setKerberosServiceRealm(String kerberosServiceRealm) {
        this.kerberosServiceRealm = kerberosServiceRealm;
    }

    public String getKerberosServiceKdc() {
        return kerberosServiceKdc;
    }

    public void setKerberosServiceKdc(String kerberosServiceKdc) {
        this.kerberosServiceKdc = kerberosServiceKdc;
    }

    public String getKerberosToken() {
        return kerberosToken;
    }

    public void setKerberosToken(String kerberosToken) {
        this.kerberosToken = kerberosToken;
    }

    public String getKerberosTicketCache() {
        return kerberosTicketCache;
    }

    public void setKerberosTicketCache(String kerberosTicketCache) {
        this.kerberosTicketCache = kerberosTicketCache;
    }

    public String getKerberosKeytabFile() {
        return kerberosKeytabFile;
    }

    public void setKerberosKeytabFile(String kerberosKeytabFile) {
        this.kerberosKeytabFile = kerberosKeytabFile;
    }

    public String getKerberosEncryptionTypes() {
        return kerberosEncryptionTypes;
    }

    public void setKerberosEncryptionTypes(String kerberosEncryptionTypes) {
        this.kerberosEncryptionTypes = kerberosEncryptionTypes;
    }

    public boolean isKerberosUseTcp() {
        return kerberosUseTcp;
    }

    public void setKerberosUseTcp(boolean kerberosUseTcp) {
        this.kerberosUseTcp = kerberosUseTcp;
    }

    public boolean isAllowAnyCertificate() {
        return allowAnyCertificate;
    }

    public void setAllowAnyCertificate(boolean allowAnyCertificate) {
        this.allowAnyCertificate = allowAnyCertificate;
    }

    public int[] getKeyNotFoundStatusCodes() {
        return keyNotFoundStatusCodes;
    }

    public void setKeyNotFoundStatusCodes(int[] codes) {
        this.keyNotFoundStatusCodes = codes;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public String getLocalhost() {
        return localhost;
    }

    public void setLocalhost(String localhost) {
        this.localhost = localhost;
    }

    public HttpTransport getTransport() {
        return transport;
    }

    public void setTransport(HttpTransport transport) {
        this.transport = transport;
    }

    public HttpLogger getLogger() {
        return logger;
    }

    /**
     * Substitutes HttpLoggers.DEFAULT for null, so once this has run, getLogger returns the
     * substitute rather than null.
     */
    public void setLogger(HttpLogger logger) {
        if (logger == null)
            logger = HttpLoggers.DEFAULT;

        this.logger = logger;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public GeneratedTestFile getGeneratedTestFile() {
        return generatedTestFile;
    }

    public void setGeneratedTestFile(GeneratedTestFile generatedTestFile) {
        this.generatedTestFile = generatedTestFile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyAuto() {
        return proxyAuto;
    }

    public void setProxyAuto(String proxyAuto) {
        this.proxyAuto = proxyAuto;
    }

    public String getProxyAuthScheme() {
        return proxyAuthScheme;
    }

    public void setProxyAuthScheme(String proxyAuthScheme) {
        this.proxyAuthScheme = proxyAuthScheme;
    }

    public String getProxyAuthToken() {
        return proxyAuthToken;
    }

    public String getProxyExceptions() {
        return proxyExceptions;
    }

    public void setProxyExceptions(String proxyExceptions) {
        this.proxyExceptions = proxyExceptions;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) throws RSBException {
        if (!StringUtil.isNullOrEmpty(proxyServer)) {
            if (StringUtil.startsWith(proxyServer, "http://", true)) {
                throw HttpMessages.configError("The ProxyServer property is invalid. Please remove {0} from the value.", "http://");
            }
            if (StringUtil.startsWith(proxyServer, "https://", true)) {
                throw HttpMessages.configError("The ProxyServer property is invalid. Please remove {0} from the value.", "https://");
            }

            if (StringUtil.contains(proxyServer, ":", true)) {
                // For "host:8080" the part after the last colon is "8080", which is numeric, so
                // the value is rejected; "host" alone passes and is stored.
                String portPart = proxyServer.substring(proxyServer.lastIndexOf(":") + 1);
                if (StringUtil.isNumeric(portPart)) {
                    throw HttpMessages.configError("The ProxyServer property is invalid. Please remove the port from the value.");
                }
            }
        }
        this.proxyServer = proxyServer;
    }

    public String getProxySslType() {
        return proxySslType;
    }

    public void setProxySslType(String proxySslType) {
        this.proxySslType = proxySslType;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public Vector<ErrorRetryRule> getErrorRetryRules() {
        return errorRetryRules;
    }

    public String[] getPlatformErrors() {
        return platformErrors;
    }

    public void setPlatformErrors(String[] platformErrors) {
        this.platformErrors = platformErrors;
    }

    public int[] getRetryStatusCodes() {
        return retryStatusCodes;
    }

    public void setRetryStatusCodes(int[] retryStatusCodes) {
        this.retryStatusCodes = retryStatusCodes;
    }

    /**
     * Replaces the current list with the split entries; any "Authorization" added earlier is lost
     * unless it is added again afterwards.
     */
    public void setSensitiveUrlParams(String paramList) {
        String[] params = StringUtil.splitList(paramList, true);
        this.sensitiveUrlParams = StringUtil.toArrayList(params);
    }

    public ArrayList<String> getSensitiveUrlParams() {
        return sensitiveUrlParams;
    }

    public void setSensitiveResponseAttributes(String attrsList) {
        String[] attrs = StringUtil.splitList(attrsList, true);
        this.sensitiveResponseAttributes = StringUtil.toArrayList(attrs);
    }

    public ArrayList<String> getSensitiveResponseAttributes() {
        return sensitiveResponseAttributes;
    }

    public ArrayList<String> getSensitiveCookies() {
        return sensitiveCookies;
    }

    public ArrayList<String> getSensitiveFormFields() {
        return sensitiveFormFields;
    }

    public ArrayList<String> getSensitiveHeaders() {
        return sensitiveHeaders;
    }

    public String getSslCert() {
        return sslCert;
    }

    public void setSslCert(String sslCert) {
        this.sslCert = sslCert;
    }

    public String getSslClientCert() {
        return sslClientCert;
    }

    public void setSslClientCert(String sslClientCert) {
        this.sslClientCert = sslClientCert;
    }

    public String getSslClientCertPassword() {
        return sslClientCertPassword;
    }

    public void setSslClientCertPassword(String sslClientCertPassword) {
        this.sslClientCertPassword = sslClientCertPassword;
    }

    public String getSslClientCertSubject() {
        return sslClientCertSubject;
    }

    public void setSslClientCertSubject(String sslClientCertSubject) {
        this.sslClientCertSubject = sslClientCertSubject;
    }

    public String getSslClientCertType() {
        return sslClientCertType;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setSslClientCertType(String sslClientCertType) {
        this.sslClientCertType = sslClientCertType;
    }

    public void setMaxConnections(int max) {
        this.maxConnections = max;
    }

    public int getTransferDataLimit() {
        return transferDataLimit;
    }

    /**
     * A missing or unparsable value keeps the current limit, 102400 unless a setter changed it.
     */
    public void setTransferDataLimit(String transferDataLimit) throws RSBException {
        setTransferDataLimit(StringUtil.toInt(transferDataLimit, this.transferDataLimit));
    }

    public void setTransferDataLimit(int transferDataLimit) {
        this.transferDataLimit = transferDataLimit;
    }

    public int getHttpInBufferSize() {
        return httpInBufferSize;
    }

    public void setHttpInBufferSize(int httpInBufferSize) {
        this.httpInBufferSize = httpInBufferSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getResponseSizeLimit() {
        return responseSizeLimit;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasInputStream() {
        return hasInputStream;
    }

    public void setHasInputStream(boolean hasInputStream) {
        this.hasInputStream = hasInputStream;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String useragent) {
        this.userAgent = useragent;
    }

    public boolean isUseKeepAlive() {
        return useKeepAlive;
    }

    public void setUseKeepAlive(boolean useKeepAlive) {
        this.useKeepAlive = useKeepAlive;
    }

    public boolean isUseCompression() {
        return useCompression;
    }

    /**
     * A value that does not parse becomes 1.
     */
    public void setVerbosity(String verbosity) throws RSBException {
        this.verbosity = StringUtil.toInt(verbosity, 1);
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public boolean isEncodeUrl() {
        return encodeUrl;
    }

    public void setEncodeUrl(boolean encodeUrl) {
        this.encodeUrl = encodeUrl;
    }

    /**
     * Starts an error-detail builder in the HTTP category, with the URL passed through
     * UrlUtils.sanitizeUrl before it is attached; the caller adds further properties and builds
     * it.
     */
    public ErrorDetail.Builder createRequestBuilder(String input) {
        return new ErrorDetail.Builder()
                .category(ErrorCategory.HTTP)
                .property("http.url", UrlUtils.sanitizeUrl(this.url));
    }

    private String parseUrl(RSBItem input) throws RSBException {
        String url = input.getAttr("url");
        if (url != null && !(url.toLowerCase().startsWith("http://")) && !(url.toLowerCase().startsWith("https://"))) {
            throw HttpMessages.error("The url must begin with http:// or https://");
        }
        return url;
    }

    // "True" -> 1, "False" -> 0, otherwise a number (falling back to the current value)
    private int parseTriState(String input) throws RSBException {
        // The comparisons ignore case, so "TRUE" also gives 1.
        if (StringUtil.equalsIgnoreCase(input, "True")) {
            return 1;
        } else if (StringUtil.equalsIgnoreCase(input, "False")) {
            return 0;
        } else {
            return StringUtil.toInt(input, this.maxRedirects);
        }
    }

    /**
     * Null until setCallback runs from initialize; the two-argument overloads set it to null
     * explicitly.
     */
    private HttpCallback callback = null;
}
