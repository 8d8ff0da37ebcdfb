/*
 * Builds one HTTP request, sends it through the JDK HttpClient, and exposes the response's status,
 * headers, cookies, certificate names and decoded body. The caller sets the body, headers and form
 * data, then calls open. open retries over attempts; within each, send assembles the headers,
 * authorization and payload for every round trip, and open resends on proxy 407 and server 401
 * challenges. readHead and decode then turn the last response into exchange state and a stream.
 * The fields proxyChallenge, oauthUsed and forceRefresh carry state between open and send. close
 * releases the stream that open returned.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import rssbus.RSBException;

/**
 * One HTTP request and its response. The request is built from its {@link HttpRequestSettings}
 * (URL, headers, authorization, cookies, proxy, firewall, timeout, redirects) plus what is set here: a
 * body (text or bytes), extra headers, and form fields and files (sent URL-encoded, or as
 * multipart/form-data when files are added or the settings ask for MULTIPARTFORMDATA).
 * <p>
 * {@link #open(String)} sends the request and returns the response body, gzip and deflate
 * decoded; a status of 400 or more (or a redirect that is not followed) is an error that carries
 * the status and the error text of the body. With the __httptestfile input the response is read
 * from that file instead of the network.
 */
public class HttpExchange {
    /**
     * Bytes of a failed body kept in errorBody unless detailedErrors is set. readText checks the
     * size only after a read, so up to one 8192-byte read is kept: 8192 bytes with this limit.
     */
    private static final int ERROR_TEXT_LIMIT = 4096;

    /**
     * Read afresh on every send, so changes to the settings between calls reach later requests.
     */
    private final HttpRequestSettings settings;
    private final boolean detailedErrors;
    /**
     * body and bodyBytes exclude each other: each setter clears the other, and payload prefers
     * bodyBytes, then body, then the form.
     */
    private String body;
    private byte[] bodyBytes;
    /**
     * Applied after the settings' headers through Builder.setHeader, so an entry here replaces a
     * settings header of the same name.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * LinkedHashMap keeps insertion order, which is the order the fields go out in both the
     * URL-encoded and the multipart body.
     */
    private final LinkedHashMap<String, String> formFields = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, byte[]> formFiles = new LinkedHashMap<String, byte[]>();

    /**
     * Stays 0 until a response or test file is read. readHead overwrites it for each response,
     * including the ones later resent.
     */
    private int statusCode = 0;
    /**
     * Keys are lower-cased by readHead, so look-ups must use lower case, as decode and retryAfter
     * do with "content-encoding" and "retry-after".
     */
    private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
    private final Hashtable<String, String> cookies = new Hashtable<String, String>();
    private String sslIssuer = "";
    private String sslSubject = "";
    /**
     * Written only on a failed response, before the retry decision. After a retried failure it
     * holds the text of the latest one.
     */
    private String errorBody;
    /**
     * Held so close can release a body the caller did not read to the end. It is set only when
     * open succeeds.
     */
    private InputStream responseStream;
    /**
     * Set by send when the Authorization came from the connection's OAuth token. open resets it
     * per attempt and uses it to choose the single refresh retry on a 401.
     */
    private boolean oauthUsed;
    /**
     * True only around the one resend after an OAuth 401, so only that request asks AuthSigner for
     * a refreshed token.
     */
    private boolean forceRefresh;
    /**
     * The latest Proxy-Authenticate challenge, read by proxyAuthorization on the next send. open
     * clears it after NTLM rounds and keeps a Digest one for later sends.
     */
    private String proxyChallenge;

    public HttpExchange(HttpRequestSettings settings) {
        // Without detailedErrors, error text is capped by ERROR_TEXT_LIMIT and errorMessage cuts
        // it to 512 characters.
        this(settings, false);
    }

    /** With detailedErrors, the error of a failed response quotes the whole error text of its body. */
    public HttpExchange(HttpRequestSettings settings, boolean detailedErrors) {
        this.settings = settings;
        this.detailedErrors = detailedErrors;
    }

    public HttpRequestSettings getSettings() {
        return settings;
    }

    // ------------------------------------------------------------------------------------------
    // Request

    public void setBody(String body) {
        this.body = body;
        // Clearing the bytes makes the latest setter win, whichever of the two was called first.
        this.bodyBytes = null;
    }

    public void setBodyBytes(byte[] body) {
        this.bodyBytes = body;
        this.body = null;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addFormField(String name, String value) {
        // A null value is stored as "", so urlEncode and the multipart writer never get null.
        formFields.put(name, value == null ? "" : value);
    }

    public void addFormFile(String name, byte[] content) {
        // A null file becomes an empty array, so payload can always write content.length bytes.
        formFiles.put(name, content == null ? new byte[0] : content);
    }

    /** The text body the request sends (the body, or the URL-encoded form fields). */
    public String getRequestBody() {
        // Follows payload's order (bytes, then text, then form), but the form fields are always
        // rendered URL-encoded, and form files never appear.
        if (body != null) {
            return body;
        }
        if (bodyBytes != null) {
            // Bytes are decoded with the settings charset, which falls back to UTF-8 when it is
            // empty or unknown.
            return new String(bodyBytes, charset());
        }
        return formFields.isEmpty() ? "" : urlEncodedForm();
    }

    // ------------------------------------------------------------------------------------------
    // Response

    public int getStatusCode() {
        return statusCode;
    }

    /** The response headers by lower-case name (repeated headers joined with ", "). */
    public Hashtable<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /** Same as {@link #getResponseHeaders()}. */
    public Hashtable<String, String> getHeaders() {
        return responseHeaders;
    }

    /** The cookies the response set, by name. */
    public Hashtable<String, String> getCookies() {
        return cookies;
    }

    /** The Content-Type of the response (which names its charset), or "". */
    public String getResponseCharset() {
        // The whole header value, such as "text/html; charset=ISO-8859-1"; readText pulls the
        // charset out of it with HttpRequestSupport.extractCharset.
        String ct = responseHeaders.get("content-type");
        return ct == null ? "" : ct;
    }

    /** The issuer of the server certificate of an https response, or "". */
    public String getSslIssuer() {
        return sslIssuer;
    }

    /** The subject of the server certificate of an https response, or "". */
    public String getSslSubject() {
        return sslSubject;
    }

    /** The body text of the last failed response, or null. */
    String getErrorBody() {
        return errorBody;
    }

    /** Ends the exchange; the response body is closed if it was not read to the end. */
    public void close() {
        // The field is cleared before closing, so a second close, or one after a failed open, does
        // nothing.
        InputStream in = responseStream;
        responseStream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sending

    /** Sends the request with the method and returns the response body (decoded). */
    public InputStream open(String method) throws RSBException {
        // An empty or null URL fails before any logging or network use.
        String url = settings.getUrl();
        if (StringUtil.isNullOrEmpty(url)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "The url must be specified."));
        }
        // A null or empty method means GET. Locale.ROOT keeps the upper-casing independent of the
        // default locale, so "get" always becomes "GET".
        String verb = StringUtil.isNullOrEmpty(method) ? "GET" : method.toUpperCase(Locale.ROOT);
        // With no transport in the settings, a fresh HttpTransport(null) supplies logging, the
        // client and credentials for this call.
        HttpTransport transport = settings.getTransport() != null ? settings.getTransport() : new HttpTransport(null);
        transport.log(2, LogCategory.ROOT.child("HTTP"), verb + " " + UrlUtils.sanitizeUrl(url));

        // A test file replaces the network entirely: no retries, decoding, recorder or callback,
        // and the status is always 200.
        if (!StringUtil.isNullOrEmpty(settings.getTestFile())) {
            return fromTestFile(settings.getTestFile());
        }

        // Three attempts only when retry is enabled and at least one code is listed. With retry on
        // and codes {503}, two 503 answers pause and retry, and a third one throws.
        int[] retryCodes = settings.getRetryStatusCodes();
        int attempts = settings.isRetryEnabled() && retryCodes != null && retryCodes.length > 0 ? 3 : 1;
        // The loop has no exit condition: each pass ends in a return, a throw or the continue that
        // starts the next attempt.
        for (int attempt = 1; ; attempt++) {
            // Reset per attempt, so only this attempt's send can trigger the OAuth refresh retry
            // below.
            oauthUsed = false;
            HttpResponse<InputStream> response = send(transport, verb, url, null);
            // a proxy's Digest or NTLM challenge (NTLM in two rounds) is answered with Proxy-Authorization
            String proxyScheme = transport.proxyAuthScheme(settings);
            // Proxy schemes other than NTLM and DIGEST get no challenge rounds, so their 407 goes
            // on to the error path below.
            boolean proxyNtlm = StringUtil.equalsIgnoreCase(proxyScheme, "NTLM");
            // Up to two rounds for NTLM and one for Digest, ending early once the status is no
            // longer 407.
            for (int round = proxyNtlm ? 2 : 1; round > 0 && response.statusCode() == 407 && (proxyNtlm || StringUtil.equalsIgnoreCase(proxyScheme, "DIGEST")); round--) {
                // Stored in a field, not passed, because send reads it through proxyAuthorization.
                proxyChallenge = challenge(response, "proxy-authenticate", proxyScheme);
                // The body is read to the end and closed before resending, so the next round can
                // reuse the connection.
                drain(response.body());
                response = send(transport, verb, url, null);
            }
            // A Digest challenge stays in the field, so every later send of this exchange, retry
            // attempts included, answers it again.
            proxyChallenge = proxyNtlm ? null : proxyChallenge; // NTLM signed in the connection
            // Challenge rounds run only when wantsChallengeRetry holds; otherwise a 401 can still
            // get one OAuth refresh retry.
            if (response.statusCode() == 401 && wantsChallengeRetry()) {
                // NTLM takes two rounds over the one kept-alive connection: Type 1, then Type 3 for the server's Type 2
                for (int round = StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "NTLM") ? 2 : 1; round > 0 && response.statusCode() == 401; round--) {
                    // Picks the challenge of the configured scheme, else the first one offered, or
                    // null when the header is absent.
                    String challenge = challenge(response, "www-authenticate", settings.getAuthScheme());
                    drain(response.body());
                    response = send(transport, verb, url, challenge);
                }
            } else if (response.statusCode() == 401 && oauthUsed) {
                // the token may have expired early: once more with a refreshed one
                drain(response.body());
                // The flag is raised for exactly one send and lowered before the response is read.
                forceRefresh = true;
                response = send(transport, verb, url, null);
                forceRefresh = false;
            }
            // Must run before decode, which reads content-encoding from responseHeaders.
            readHead(response);
            InputStream in = decode(response.body());
            // An error is any status of 400 or more, or a 3xx other than 304 when MaxRedirects is
            // 0. A 302 with MaxRedirects 0 throws "HTTP protocol error. 302 Found."; a 304 is
            // returned as success.
            if (statusCode >= 400 || (statusCode >= 300 && statusCode < 400 && settings.getMaxRedirects() == 0 && statusCode != 304)) {
                // Reading the text also closes the response stream, so a retry starts clean.
                errorBody = readText(in, detailedErrors ? Integer.MAX_VALUE : ERROR_TEXT_LIMIT);
                // The last attempt never retries: with three attempts, attempt 3 goes straight to
                // the throw.
                if (attempt < attempts && contains(retryCodes, statusCode)) {
                    transport.log(1, LogCategory.RETRY, "Retrying the request after HTTP status " + statusCode + ".");
                    // Waits for the server's Retry-After, clamped to at most 30 seconds by
                    // retryAfter.
                    pause(retryAfter());
                    continue;
                }
                throw httpError(transport);
            }
            // When a GeneratedTestFile is set, the stream handed out is the one its record
            // returns, so reads go through it.
            GeneratedTestFile recorder = settings.getGeneratedTestFile();
            if (recorder != null) {
                in = recorder.record(in);
            }
            // Stored before the callback runs, so a callback may close the exchange.
            responseStream = in;
            if (settings.getCallback() != null) {
                // The callback runs before the caller reads, with status, headers and cookies
                // already filled.
                settings.getCallback().onResponse(this);
            }
            return in;
        }
    }

    /**
     * True for NEGOTIATE, or for a user with BASIC, DIGEST or NTLM, and only when the settings
     * carry no explicit Authorization. && binds tighter than ||, so the user check applies only to
     * the three named schemes. A user with no scheme gets pre-emptive Basic instead and no
     * challenge round.
     */
    private boolean wantsChallengeRetry() {
        return (StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "NEGOTIATE") || !StringUtil.isNullOrEmpty(settings.getUser())
                && (StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "BASIC") || StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "DIGEST")
                || StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "NTLM")))
                && StringUtil.isNullOrEmpty(settings.getAuthorization());
    }

    /** The challenge (WWW- or Proxy-Authenticate) of the scheme when several are offered, else the first. */
    private String challenge(HttpResponse<InputStream> response, String header, String wanted) {
        // A null wanted scheme becomes "", which matches every value, so the first challenge is
        // returned.
        String scheme = wanted == null ? "" : wanted;
        List<String> all = response.headers().allValues(header);
        // The match is a case-insensitive prefix: among ["Negotiate", "NTLM"] the wanted "ntlm"
        // yields "NTLM".
        return all.stream().filter(c -> c.regionMatches(true, 0, scheme, 0, scheme.length())).findFirst().orElse(all.isEmpty() ? null : all.get(0));
    }

    /**
     * Builds a new request on every call, so each challenge round and retry recomputes headers,
     * credentials and the payload.
     */
    private HttpResponse<InputStream> send(HttpTransport transport, String verb, String url, String challenge) throws RSBException {
        try {
            HttpClient client = transport.clientFor(settings);
            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url));
            // A timeout of 0 or less sets no per-request timeout.
            if (settings.getTimeout() > 0) {
                rb.timeout(Duration.ofSeconds(settings.getTimeout()));
            }
            // Computed on each send, so a multipart body is rebuilt for every round trip.
            byte[] payload = payload();
            // GET carries a body only with AllowGetWithPostData, and HEAD never does. A GET with
            // form fields otherwise goes out with no body at all.
            boolean sendsBody = payload != null && (!verb.equals("GET") || settings.isAllowGetWithPostData()) && !verb.equals("HEAD");
            Hashtable all = settings.getAllHeaders();
            for (Object k : all.keySet()) {
                String name = (String) k;
                String value = (String) all.get(k);
                // A Content-Type with no body to describe is dropped.
                if (name.equalsIgnoreCase("Content-Type") && !sendsBody) {
                    continue;
                }
                // An Accept-Encoding of MULTIPARTFORMDATA is the same word isMultipart tests, and
                // it is never sent as a header.
                if (name.equalsIgnoreCase("Accept-Encoding") && "MULTIPARTFORMDATA".equalsIgnoreCase(value)) {
                    continue;
                }
                header(rb, name, value);
            }
            for (Map.Entry<String, String> e : headers.entrySet()) {
                header(rb, e.getKey(), e.getValue());
            }
            // Set after both header loops, so it replaces any Content-Type given there.
            if (sendsBody && isMultipart()) {
                header(rb, "Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            }
            // hasHeader looks only at the settings' headers. Compression asks for gzip and
            // deflate, and GzipRequest for gzip alone; decode undoes either.
            if (!hasHeader(all, "Accept-Encoding") && settings.isUseCompression()) {
                header(rb, "Accept-Encoding", "gzip, deflate");
            } else if (!hasHeader(all, "Accept-Encoding") && settings.isGzipRequest()) {
                // the flag (with gzipResponse) asks for a gzip answer, which decode unpacks; the body goes plain
                header(rb, "Accept-Encoding", "gzip");
            }
            // Credentials are added only when neither the settings nor the exchange headers
            // already carry an Authorization.
            if (!hasHeader(all, "Authorization") && !headers.containsKey("Authorization")) {
                // User and Password of a cloud scheme (a SharePoint sign-in) are no Basic credentials
                String auth = CloudCredentials.handles(transport.getConnection()) ? null : authorization(verb, url, challenge);
                if (auth == null) {
                    // the connection's OAuth token, when its AuthScheme is an OAuth one
                    auth = AuthSigner.connectionAuthorization(transport, forceRefresh);
                    oauthUsed = auth != null;
                }
                if (auth == null) {
                    // the connection's cloud credentials: an AWS signature, an Azure AD or Google token, SharePoint cookies
                    for (Map.Entry<String, String> e : CloudCredentials.requestHeaders(transport, verb, url, sendsBody ? payload : null).entrySet()) {
                        header(rb, e.getKey(), e.getValue());
                    }
                }
                if (auth != null) {
                    header(rb, "Authorization", auth);
                }
            }
            // header ignores a null value, so no Proxy-Authorization goes out when
            // proxyAuthorization returns null.
            header(rb, "Proxy-Authorization", proxyAuthorization(transport, verb, url));
            // The settings' getFormFields map goes out as one Cookie header, in the map's
            // iteration order and not encoded: entries a=1 and b=2 give "a=1; b=2".
            if (!settings.getFormFields().isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> e : settings.getFormFields().entrySet()) {
                    if (cookie.length() > 0) {
                        cookie.append("; ");
                    }
                    cookie.append(e.getKey()).append('=').append(e.getValue());
                }
                header(rb, "Cookie", cookie.toString());
            }
            if (sendsBody) {
                // The verb is passed as is, so any method name the client accepts can carry the
                // payload.
                rb.method(verb, HttpRequest.BodyPublishers.ofByteArray(payload));
            } else {
                rb.method(verb, HttpRequest.BodyPublishers.noBody());
            }
            FirewallClient firewall = FirewallClient.forRequest(transport, settings);
            // Through the firewall client when one applies; otherwise directly, with ofInputStream
            // so the body streams rather than being buffered.
            return firewall != null ? firewall.send(client, rb.build(), sendsBody ? payload : null)
                    : client.send(rb.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw ExceptionHelper.asRsbExceptionDefault(e);
        } catch (IllegalArgumentException e) {
            // URI.create, the builder and setHeader report a malformed URL or header value with
            // IllegalArgumentException.
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Invalid HTTP request for " + UrlUtils.sanitizeUrl(url) + ": " + e.getMessage()));
        } catch (java.net.http.HttpTimeoutException e) {
            // HttpTimeoutException is an IOException, so this catch must stay before the
            // IOException one to give the timeout message.
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Timeout: the request to " + UrlUtils.sanitizeUrl(url) + " got no answer in " + settings.getTimeout() + " seconds."));
        } catch (IOException e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "The request to " + UrlUtils.sanitizeUrl(url) + " failed: " + StringUtil.getErrorMessage(e)));
        } catch (java.security.GeneralSecurityException e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /**
     * The Proxy-Authorization value for the proxy's user, or null: Basic up front; Digest and NTLM
     * answer the proxy's challenge. The request line to the proxy, so the Digest uri, holds the
     * whole URL. For https the client puts the header on its CONNECT host:port (not Basic, and not
     * on the tunneled request), and drops the connection after a 407, so Digest only there: NTLM
     * signs in the connection.
     */
    private String proxyAuthorization(HttpTransport transport, String verb, String url) throws RSBException {
        // For a proxy with Basic over plain http and no challenge, user "u" and password "p" give
        // "Basic dTpw".
        String proxyUser = transport.proxyUser(settings);
        // Anything other than an http: URL is treated as tunneled through CONNECT.
        boolean tunnel = !url.regionMatches(true, 0, "http:", 0, 5);
        boolean proxyDigest = proxyChallenge != null && proxyChallenge.regionMatches(true, 0, "Digest", 0, 6);
        // No header without a proxy host or user, and none on a tunnel until a Digest challenge
        // has arrived.
        if (transport.proxyHost(settings) == null || StringUtil.isNullOrEmpty(proxyUser) || tunnel && !proxyDigest) {
            return null;
        }
        // A missing password is treated as "".
        String pass = transport.proxyPassword(settings) == null ? "" : transport.proxyPassword(settings);
        if (proxyDigest) {
            URI u = URI.create(url);
            return digest(tunnel ? "CONNECT" : verb, url, proxyChallenge, proxyUser, pass,
                    tunnel ? u.getHost() + ":" + (u.getPort() > 0 ? u.getPort() : 443) : url);
        }
        if (proxyChallenge != null && proxyChallenge.regionMatches(true, 0, "NTLM", 0, 4)) {
            return NtlmAuthenticator.authorization(proxyChallenge, proxyUser, pass, settings.isUseNtlmV1());
        }
        // Only an empty or BASIC scheme gets pre-emptive Basic; any other scheme with no usable
        // challenge yields null.
        String scheme = transport.proxyAuthScheme(settings);
        return StringUtil.isNullOrEmpty(scheme) || StringUtil.equalsIgnoreCase(scheme, "BASIC")
                ? "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + pass).getBytes(StandardCharsets.UTF_8)) : null;
    }

    /**
     * The Authorization value for user and password: Basic when the scheme is BASIC (or not set),
     * or the answer to a Digest challenge; with the scheme NEGOTIATE, a SPNEGO token in answer to
     * a Negotiate challenge (and nothing before it); with NTLM, the NTLM message that answers an
     * NTLM challenge.
     */
    private String authorization(String verb, String url, String challenge) throws RSBException {
        // NEGOTIATE sends nothing up front; a token is made only once a Negotiate challenge has
        // come back.
        if (StringUtil.equalsIgnoreCase(settings.getAuthScheme(), "NEGOTIATE")) {
            return challenge != null && challenge.regionMatches(true, 0, "Negotiate", 0, 9)
                    ? "Negotiate " + Base64.getEncoder().encodeToString(negotiate(URI.create(url).getHost())) : null;
        }
        String user = settings.getUser();
        // Without a user only NEGOTIATE can produce a header.
        if (StringUtil.isNullOrEmpty(user)) {
            return null;
        }
        String scheme = settings.getAuthScheme();
        String pass = settings.getPassword() == null ? "" : settings.getPassword();
        if (StringUtil.equalsIgnoreCase(scheme, "NTLM")) {
            // NTLM answers only an NTLM challenge, so the first request goes without
            // Authorization.
            return challenge != null && challenge.regionMatches(true, 0, "NTLM", 0, 4) ? NtlmAuthenticator.authorization(challenge, user, pass, settings.isUseNtlmV1()) : null;
        }
        // A Digest challenge is answered whatever the configured scheme, NEGOTIATE and NTLM apart.
        if (challenge != null && challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            return digest(verb, url, challenge, user, pass, null);
        }
        // Basic goes out up front for an empty or BASIC scheme, and after any other challenge.
        // With scheme DIGEST, a "Basic realm=..." challenge is answered with Basic.
        if (StringUtil.isNullOrEmpty(scheme) || StringUtil.equalsIgnoreCase(scheme, "BASIC") || challenge != null) {
            return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        }
        // Reached by DIGEST before any challenge, so the first request goes unauthenticated and
        // draws the challenge.
        return null;
    }

    /** The answer to a Digest challenge; uri is the request target when it is not the path of url. */
    private static String digest(String verb, String url, String challenge, String user, String pass, String uri) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        // substring(6) skips "Digest". Each key=value pair, quoted or bare, is collected:
        // realm="r", nonce="n", qop="auth" gives realm r, nonce n, qop auth.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(challenge.substring(6));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String realm = p.getOrDefault("realm", "");
        String nonce = p.getOrDefault("nonce", "");
        // Whatever qop the server lists, its presence alone selects the qop=auth form below.
        String qop = p.get("qop");
        URI u = URI.create(url);
        String path = uri != null ? uri : (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        // Both hashes are lower-case hex MD5 over UTF-8 text: HA1 of user:realm:password and HA2
        // of verb:uri.
        String ha1 = md5(user + ":" + realm + ":" + pass);
        String ha2 = md5(verb + ":" + path);
        // A fresh client nonce per call, made from the bits of a random double.
        String cnonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
        // The nonce count is always 1, since each answer is built from scratch.
        String nc = "00000001";
        String response = qop != null ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(path).append("\", response=\"").append(response).append('"');
        if (qop != null) {
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        // opaque is echoed back unchanged when the challenge had one.
        if (p.containsKey("opaque")) {
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        }
        return sb.toString();
    }

    /** One Kerberos login and token at a time: the JDK reads one krb5 configuration for the JVM. */
    private static final Object KERBEROS_LOCK = new Object();

    /**
     * The first SPNEGO token for the service HTTP/host (or KerberosSPN) of KerberosServiceRealm or
     * KerberosRealm, made by JGSS after a Kerberos login (Krb5LoginModule) as KerberosUser, else
     * User@KerberosRealm, with the KerberosKeytabFile, else the KerberosTicketCache, else the
     * Password. KerberosKDC and KerberosRealm (and KerberosServiceKDC for KerberosServiceRealm)
     * are written to a krb5.conf of this login that the JDK reads while the token is made; the
     * JVM's java.security.krb5.conf is put back after.
     */
    private byte[] negotiate(String host) throws RSBException {
        // KerberosUser from the transport wins; otherwise the connection's User is used.
        String user = settings.getTransport() == null ? null : settings.getTransport().getSetting("KerberosUser");
        user = StringUtil.isNullOrEmpty(user) ? settings.getUser() : user;
        String realm = settings.getKerberosRealm();
        // Without a realm, the part after the last '@' of the user becomes the realm. With a realm
        // and a bare user, the realm is appended: user1 and CORP give user1@CORP.
        if (StringUtil.isNullOrEmpty(realm) && user != null && user.indexOf('@') > 0) {
            realm = user.substring(user.lastIndexOf('@') + 1);
        } else if (!StringUtil.isNullOrEmpty(user) && user.indexOf('@') < 0 && !StringUtil.isNullOrEmpty(realm)) {
            user = user + "@" + realm;
        }
        // The service realm defaults to the user's realm.
        String serviceRealm = StringUtil.isNullOrEmpty(settings.getKerberosServiceRealm()) ? realm : settings.getKerberosServiceRealm();
        String spn = StringUtil.isNullOrEmpty(settings.getKerberosSpn()) ? "HTTP/" + host : settings.getKerberosSpn();
        spn = spn.indexOf('/') < 0 && spn.indexOf('@') > 0 ? spn.replace('@', '/') : spn;
        spn = spn.indexOf('@') < 0 && !StringUtil.isNullOrEmpty(serviceRealm) ? spn + "@" + serviceRealm : spn;

        Map<String, String> options = new java.util.HashMap<String, String>();
        // refreshKrb5Config makes the login module reread the krb5.conf written below rather than
        // a cached one.
        options.put("refreshKrb5Config", "true");
        options.put("isInitiator", "true");
        if (!StringUtil.isNullOrEmpty(user)) {
            options.put("principal", user);
        }
        if (!StringUtil.isNullOrEmpty(settings.getKerberosKeytabFile())) {
            options.put("useKeyTab", "true");
            options.put("keyTab", settings.getKerberosKeytabFile());
        } else if (!StringUtil.isNullOrEmpty(settings.getKerberosTicketCache())) {
            options.put("useTicketCache", "true");
            options.put("ticketCache", settings.getKerberosTicketCache());
        }
        // Prompting is suppressed only with a keytab or ticket cache; otherwise the login asks the
        // handler for the password.
        options.put("doNotPrompt", String.valueOf(options.containsKey("useKeyTab") || options.containsKey("useTicketCache")));
        String pass = settings.getPassword() == null ? "" : settings.getPassword();
        // Answers only password callbacks; any other kind makes the login fail with
        // UnsupportedCallbackException.
        javax.security.auth.callback.CallbackHandler handler = callbacks -> {
            for (javax.security.auth.callback.Callback c : callbacks) {
                if (c instanceof javax.security.auth.callback.PasswordCallback) {
                    ((javax.security.auth.callback.PasswordCallback) c).setPassword(pass.toCharArray());
                } else {
                    throw new javax.security.auth.callback.UnsupportedCallbackException(c);
                }
            }
        };
        // Returns the same single required Krb5LoginModule entry for every name, so the empty name
        // given to LoginContext works.
        javax.security.auth.login.Configuration jaas = new javax.security.auth.login.Configuration() {
            @Override
            public javax.security.auth.login.AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new javax.security.auth.login.AppConfigurationEntry[] { new javax.security.auth.login.AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule", javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };

        // The krb5.conf property is JVM-wide, so logins and token creation run one at a time while
        // it points at this login's file.
        synchronized (KERBEROS_LOCK) {
            // Saved so the finally block can restore it, or clear it when it was unset.
            String jvmConf = System.getProperty("java.security.krb5.conf");
            java.io.File conf = null;
            try {
                // Without a realm no file is written and the JVM's own Kerberos configuration
                // applies.
                if (!StringUtil.isNullOrEmpty(realm)) {
                    // a realm without its KDC here is looked up in DNS
                    StringBuilder sb = new StringBuilder("[libdefaults]\n default_realm = ").append(realm)
                            .append(settings.isKerberosUseTcp() ? "\n udp_preference_limit = 1" : "").append("\n[realms]\n");
                    if (!StringUtil.isNullOrEmpty(settings.getKerberosKdc())) {
                        sb.append(' ').append(realm).append(" = {\n  kdc = ").append(settings.getKerberosKdc().trim()).append("\n }\n");
                    }
                    // A second realm block is written only when the service realm differs and has
                    // its own KDC.
                    if (!realm.equalsIgnoreCase(serviceRealm) && !StringUtil.isNullOrEmpty(settings.getKerberosServiceKdc())) {
                        sb.append(' ').append(serviceRealm).append(" = {\n  kdc = ").append(settings.getKerberosServiceKdc().trim()).append("\n }\n");
                    }
                    conf = java.io.File.createTempFile("krb5", ".conf");
                    java.nio.file.Files.writeString(conf.toPath(), sb.toString());
                    // The property is set only after the file is fully written.
                    System.setProperty("java.security.krb5.conf", conf.getPath());
                }
                // The empty application name is fine because the custom Configuration ignores it.
                javax.security.auth.login.LoginContext login = new javax.security.auth.login.LoginContext("", new javax.security.auth.Subject(), handler, jaas);
                login.login();
                String service = spn;
                // Runs as the logged-in subject, so GSS finds the Kerberos credentials from the
                // login.
                return javax.security.auth.Subject.doAs(login.getSubject(), (java.security.PrivilegedExceptionAction<byte[]>) () -> {
                    org.ietf.jgss.GSSManager gss = org.ietf.jgss.GSSManager.getInstance();
                    org.ietf.jgss.GSSContext context = gss.createContext(gss.createName(service, new org.ietf.jgss.Oid("1.2.840.113554.1.2.2.1")),
                            new org.ietf.jgss.Oid("1.3.6.1.5.5.2"), null, org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
                    try {
                        // An empty input token gives the first token of the exchange. The context
                        // is disposed at once, so only that single token is ever produced.
                        return context.initSecContext(new byte[0], 0, 0);
                    } finally {
                        context.dispose();
                    }
                });
            } catch (IOException | javax.security.auth.login.LoginException | java.security.PrivilegedActionException e) {
                // PrivilegedActionException is unwrapped so the message names the real GSS
                // failure.
                Throwable cause = e instanceof java.security.PrivilegedActionException ? e.getCause() : e;
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Kerberos authentication of " + (user == null ? "the ticket cache" : user)
                        + " to " + spn + " failed: " + StringUtil.getErrorMessage(cause)));
            } finally {
                // The property is restored and the temporary file deleted only when this call
                // wrote one; deletion failures are not reported.
                if (conf != null) {
                    if (jvmConf == null) {
                        System.clearProperty("java.security.krb5.conf");
                    } else {
                        System.setProperty("java.security.krb5.conf", jvmConf);
                    }
                    conf.delete();
                }
            }
        }
    }

    private static String md5(String s) {
        try {
            // Always 32 lower-case hex characters, since %02x pads each byte of the 16-byte
            // digest.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void header(HttpRequest.Builder rb, String name, String value) {
        // A null name or value is skipped silently, which lets callers pass optional values
        // straight through.
        if (name == null || value == null) {
            return;
        }
        String n = name.trim().toLowerCase(Locale.ROOT);
        // headers the client sets itself
        if (n.equals("host") || n.equals("connection") || n.equals("content-length") || n.equals("expect") || n.equals("upgrade")) {
            return;
        }
        rb.setHeader(name.trim(), value);
    }

    /**
     * A case-insensitive search, so "accept-encoding" in the settings also blocks the defaults
     * added in send.
     */
    private static boolean hasHeader(Hashtable all, String name) {
        for (Object k : all.keySet()) {
            if (((String) k).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private Charset charset() {
        try {
            // Charset.forName reports unknown and illegal names with subclasses of
            // IllegalArgumentException, so both fall back to UTF-8.
            return Charset.forName(StringUtil.isNullOrEmpty(settings.getCharset()) ? "UTF-8" : settings.getCharset());
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * The same boundary for every request; it appears both in the Content-Type header and between
     * the parts.
     */
    private static final String BOUNDARY = "----NorvaNoFormBoundary7d93a1c2";

    private boolean isMultipart() {
        // Any form file forces multipart, and so does the MULTIPARTFORMDATA setting, even with
        // text fields only.
        return !formFiles.isEmpty() || "MULTIPARTFORMDATA".equalsIgnoreCase(settings.getAcceptEncoding());
    }

    /** The bytes the request sends, or null for none. */
    private byte[] payload() {
        if (bodyBytes != null) {
            return bodyBytes;
        }
        if (body != null) {
            return body.getBytes(charset());
        }
        // A multipart request with neither fields nor files falls through and sends no body.
        if (isMultipart() && (!formFields.isEmpty() || !formFiles.isEmpty())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Charset cs = charset();
            for (Map.Entry<String, String> e : formFields.entrySet()) {
                // One field a=1 gives the part "--BOUNDARY", a Content-Disposition line naming a,
                // a blank line, then "1", each ending in CRLF. Names go in unescaped.
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n", cs);
                write(out, e.getValue() + "\r\n", cs);
            }
            for (Map.Entry<String, byte[]> e : formFiles.entrySet()) {
                // Each file's filename repeats its field name, and its type is always
                // application/octet-stream.
                write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + e.getKey()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n", cs);
                out.write(e.getValue(), 0, e.getValue().length);
                write(out, "\r\n", cs);
            }
            // The closing delimiter ends with "--" and comes after fields and files alike.
            write(out, "--" + BOUNDARY + "--\r\n", cs);
            return out.toByteArray();
        }
        if (!formFields.isEmpty()) {
            // Used when the form is not multipart.
            return urlEncodedForm().getBytes(charset());
        }
        return null;
    }

    private static void write(ByteArrayOutputStream out, String s, Charset cs) {
        byte[] b = s.getBytes(cs);
        out.write(b, 0, b.length);
    }

    private String urlEncodedForm() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : formFields.entrySet()) {
            // Pairs are joined by '&', and both names and values pass through urlEncode.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(StringUtil.urlEncode(e.getKey())).append('=').append(StringUtil.urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    private void readHead(HttpResponse<InputStream> response) {
        statusCode = response.statusCode();
        // Cleared so headers and cookies of an earlier 401 or retried response do not linger.
        responseHeaders.clear();
        cookies.clear();
        for (Map.Entry<String, List<String>> e : response.headers().map().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            // Pseudo-headers such as ":status" that HTTP/2 responses may carry are skipped.
            if (name.startsWith(":")) {
                continue;
            }
            // Repeated headers are joined: two Vary values "a" and "b" give "a, b".
            responseHeaders.put(name, String.join(", ", e.getValue()));
            if (name.equals("set-cookie")) {
                for (String c : e.getValue()) {
                    // Only the name=value before the first ';' is kept, trimmed. Values without
                    // '=' or with an empty name are skipped, and a later cookie of the same name
                    // overwrites an earlier one.
                    int semi = c.indexOf(';');
                    String pair = semi < 0 ? c : c.substring(0, semi);
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        // sslIssuer and sslSubject are not reset here, so they change only when an https response
        // carries an X.509 certificate.
        response.sslSession().ifPresent(s -> {
            try {
                Certificate[] peer = s.getPeerCertificates();
                // The first certificate is the server's own; the rest are its chain.
                if (peer.length > 0 && peer[0] instanceof X509Certificate) {
                    sslIssuer = ((X509Certificate) peer[0]).getIssuerX500Principal().getName();
                    sslSubject = ((X509Certificate) peer[0]).getSubjectX500Principal().getName();
                }
            } catch (javax.net.ssl.SSLPeerUnverifiedException ignored) {
                // no certificate to report
            }
        });
    }

    /**
     * The body decoded as its Content-Encoding says: gzip, or deflate as a zlib stream
     * ({@link ZlibInputStream}, which checks the Adler-32 trailer) or as raw DEFLATE data.
     */
    private InputStream decode(InputStream in) throws RSBException {
        // Without Content-Encoding the stream is returned unchanged.
        String enc = responseHeaders.get("content-encoding");
        if (enc == null) {
            return in;
        }
        enc = enc.trim().toLowerCase(Locale.ROOT);
        try {
            if (enc.equals("gzip") || enc.equals("x-gzip")) {
                // The GZIPInputStream constructor reads the gzip header at once, so a body that is
                // not gzip fails here as an IOException.
                return new GZIPInputStream(in, 8192);
            }
            if (enc.equals("deflate")) {
                // A pushback capacity of 2 lets both peeked bytes be returned. They are unread in
                // reverse order, so b0 is read first again.
                java.io.PushbackInputStream pb = new java.io.PushbackInputStream(in, 2);
                int b0 = pb.read();
                int b1 = pb.read();
                if (b1 >= 0) {
                    pb.unread(b1);
                }
                if (b0 >= 0) {
                    pb.unread(b0);
                }
                // a zlib stream starts with a header whose first two bytes are a multiple of 31;
                // without one the body is raw DEFLATE data
                if (b0 < 0) {
                    return pb; // an empty body stays empty
                }
                // For 0x78 0x9C the low nibble is 8 and 0x789C = 30876 = 31 × 996, so it is zlib.
                // A single-byte body is treated as raw DEFLATE.
                boolean zlib = b1 >= 0 && (b0 & 0x0f) == 8 && ((b0 << 8) | b1) % 31 == 0;
                return zlib ? new ZlibInputStream(pb) : new InflaterStreamBase(pb, new Inflater(), 8192);
            }
        } catch (IOException e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Unable to decode the " + enc + " response: " + e.getMessage()));
        }
        // Encodings other than gzip, x-gzip and deflate are returned undecoded.
        return in;
    }

    private InputStream fromTestFile(String file) throws RSBException {
        try {
            // readFully closes the file even when reading fails.
            byte[] data = readFully(new FileInputStream(file));
            statusCode = 200;
            responseHeaders.clear();
            // The type comes from the extension, compared in lower case: "resp.XML" gives
            // application/xml, and anything else gives application/json.
            responseHeaders.put("content-type", file.toLowerCase(Locale.ROOT).endsWith(".xml") ? "application/xml" : "application/json");
            // Stored so close releases it like a network body. Cookies and certificate names are
            // left as they were.
            responseStream = new ByteArrayInputStream(data);
            return responseStream;
        } catch (IOException e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Unable to read the HTTP test file " + file + ": " + e.getMessage()));
        }
    }

    static byte[] readFully(InputStream in) throws IOException {
        // try-with-resources closes the given stream whether reading succeeds or not.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private String readText(InputStream in, int limit) {
        // Any failure, an unknown charset name included, yields "", and the stream is always
        // closed.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The read happens before the size check, so a read past the limit is consumed and
            // dropped. With limit 4096: the first 8192-byte read is kept, and the next is read and
            // discarded.
            while ((n = i.read(buf)) > 0 && out.size() < limit) {
                out.write(buf, 0, n);
            }
            String cs = HttpRequestSupport.extractCharset(getResponseCharset());
            Charset charset = StringUtil.isNullOrEmpty(cs) ? StandardCharsets.UTF_8 : Charset.forName(cs);
            return out.toString(charset);
        } catch (Exception e) {
            return "";
        }
    }

    private static void drain(InputStream in) {
        // A missing body is treated as empty, so draining never fails on null.
        try (InputStream i = in == null ? InputStream.nullInputStream() : in) { // a 407 to the CONNECT of an https tunnel has no body
            i.readAllBytes();
        } catch (IOException ignored) {
            // the next attempt does not need it
        }
    }

    private static boolean contains(int[] codes, int code) {
        // No codes means no status is retryable.
        if (codes == null) {
            return false;
        }
        for (int c : codes) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }

    private long retryAfter() {
        String ra = responseHeaders.get("retry-after");
        // A missing header falls back to 1 second through parseInt's default.
        int seconds = StringUtil.parseInt(ra == null ? null : ra.trim(), 1);
        // Clamped to 0 to 30 seconds and turned into milliseconds: "120" gives 30000 and "-5"
        // gives 0.
        return Math.min(Math.max(seconds, 0), 30) * 1000L;
    }

    private static void pause(long millis) throws RSBException {
        try {
            // Blocks the calling thread between attempts.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /** The error of a failed response: its status, and the error message its body carries. */
    private RSBException httpError(HttpTransport transport) {
        String message = errorMessage();
        // A 404 with the body message "gone" gives "HTTP protocol error. 404 Not Found. gone". An
        // unlisted 418 gives "HTTP protocol error. 418."
        StringBuilder sb = new StringBuilder("HTTP protocol error. ").append(statusCode);
        String reason = reason(statusCode);
        if (reason.length() > 0) {
            sb.append(' ').append(reason);
        }
        sb.append('.');
        if (!StringUtil.isNullOrEmpty(message)) {
            sb.append(' ').append(message);
        }
        // Logged here, so the caller only has to throw the result.
        transport.log(1, LogCategory.ROOT.child("HTTP"), sb.toString());
        // The status goes into both the error code and the http.status property, so handlers need
        // not parse the message.
        return ExceptionHelper.newException(new ErrorDetail.Builder().category(ErrorCategory.HTTP).code(statusCode).message(sb.toString())
                .property("http.status", String.valueOf(statusCode)).build());
    }

    /** The error text of a failed body: the error message paths, else common JSON fields, else the text. */
    private String errorMessage() {
        // With no body the error names only the status.
        if (StringUtil.isNullOrEmpty(errorBody)) {
            return "";
        }
        String text = errorBody.trim();
        // Only text opening with '{' or '[' is tried as JSON.
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                JsonPath doc = new JsonPath();
                doc.setLenient(true);
                doc.setInput(text);
                doc.parse();
                // Copied so the settings' list is never changed. Configured paths come first, then
                // the common fields in order: {"error":{"message":"bad"}} gives "bad".
                List<String> paths = new java.util.ArrayList<String>(settings.getErrorMessagePaths());
                paths.add("/json/error/message");
                paths.add("/json/error_description");
                paths.add("/json/message");
                paths.add("/json/error");
                for (String p : paths) {
                    // Each path is converted with RestSupport.toUrlPath before it is looked up.
                    if (p != null && doc.hasXPath(RestSupport.toUrlPath(p))) {
                        doc.setXPath(RestSupport.toUrlPath(p));
                        String v = doc.getValue();
                        // An empty value moves on to the next path rather than ending the search.
                        if (!StringUtil.isNullOrEmpty(v)) {
                            return v;
                        }
                    }
                }
            } catch (RSBException notJson) {
                // report the text as it is
            }
        }
        // Without detailedErrors, text longer than 512 characters is cut to its first 512 plus
        // "...".
        return detailedErrors || text.length() <= 512 ? text : text.substring(0, 512) + "...";
    }

    private static String reason(int status) {
        // Only the listed statuses have a reason phrase; any other gives "", so httpError omits
        // the phrase.
        switch (status) {
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "";
        }
    }
}
