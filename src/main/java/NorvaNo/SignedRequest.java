package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

/**
 * The IAM Roles Anywhere CreateSession request (POST /sessions): its JSON body and the headers
 * the signature covers (Content-Type, Host, X-Amz-Date, X-Amz-X509), from which the hash of the
 * canonical request is computed. The Authorization header is added by the signer.
 */
public class SignedRequest {
    /**
     * url and the headers are fixed at construction, so the request signs exactly the values it
     * was built with.
     */
    private final String url;
    private final String body;
    private final Hashtable<String, String> headers = new Hashtable<String, String>();

    /**
     * @param endpoint the service's base URL
     * @param certificate the certificate's DER form in base64 (the X-Amz-X509 value)
     * @param duration the session length in seconds
     */
    public SignedRequest(String endpoint, String region, String certificate, Clock date, String profileArn,
            String roleArn, String trustAnchorArn, int duration) throws RSBException {
        // The canonical request always signs the path /sessions, so endpoint must carry no path of
        // its own, or the signed path and the sent path differ.
        this.url = endpoint + "/sessions";
        XPathBuilder json = new XPathBuilder();
        json.setPretty(false);
        // Written as a JSON number, not a quoted string.
        json.addValue("/json/durationSeconds", Integer.toString(duration), XmlConstants.TYPE_NUMBER);
        json.addValue("/json/profileArn", profileArn, XmlConstants.TYPE_STRING);
        json.addValue("/json/roleArn", roleArn, XmlConstants.TYPE_STRING);
        json.addValue("/json/trustAnchorArn", trustAnchorArn, XmlConstants.TYPE_STRING);
        this.body = json.toString();
        headers.put("Content-Type", "application/json");
        headers.put("Host", RegionUtils.hostOf(url));
        // Always UTC, so the signed time does not depend on the local zone.
        headers.put("X-Amz-Date", date.toUtc().format("yyyyMMdd'T'HHmmss'Z'"));
        // Hashtable takes no null value, so a null certificate throws NullPointerException here.
        headers.put("X-Amz-X509", certificate);
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return "POST";
    }

    public String getBody() {
        return body;
    }

    /** The request headers; the signer adds Authorization. */
    public Hashtable getHeaders() {
        // The live table, not a copy: the signer's Authorization lands in it, and changing a
        // signed header after hashing invalidates the signature.
        return headers;
    }

    /**
     * The lowercase hex SHA-256 of the canonical request: method, path, empty query, the four
     * headers (lowercase names, sorted) and the hash of the body.
     */
    public String getCanonicalRequestHash() throws RSBException {
        // The empty line is the empty query string. Header lines go in lowercase-name order, a
        // blank line ends them, and the signed-header list must name exactly those lines; a new
        // signed header needs both.
        String canonical = "POST\n/sessions\n\n"
                + "content-type:" + headers.get("Content-Type") + "\n"
                + "host:" + headers.get("Host") + "\n"
                + "x-amz-date:" + headers.get("X-Amz-Date") + "\n"
                + "x-amz-x509:" + headers.get("X-Amz-X509") + "\n\n"
                + "content-type;host;x-amz-date;x-amz-x509\n"
                + RegionUtils.hex(RegionUtils.sha256(body));
        return RegionUtils.hex(RegionUtils.sha256(canonical));
    }
}
