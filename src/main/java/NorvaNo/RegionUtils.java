package NorvaNo;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import rssbus.RSBException;

/**
 * AWS regions and request signing. A region is given either as its code ("us-east-1") or as the
 * name the AWSRegion property lists ("NORTHERNVIRGINIA"); every method here takes both. Requests
 * are signed with Signature Version 4 (AWS4-HMAC-SHA256).
 */
public class RegionUtils {
    /** The region used when none is configured: us-east-1. */
    public static final RegionUtils DEFAULT = new RegionUtils("us-east-1");

    /**
     * Maps listed names (upper case, without spaces or underscores) to region codes.
     */
    private static final Map<String, String> NAMED = new HashMap<String, String>();

    static {
        String[] pairs = {
            "OHIO", "us-east-2", "NORTHERNVIRGINIA", "us-east-1", "NORTHERNCALIFORNIA", "us-west-1",
            "OREGON", "us-west-2", "CAPETOWN", "af-south-1", "HONGKONG", "ap-east-1", "TAIPEI", "ap-east-2",
            "HYDERABAD", "ap-south-2", "JAKARTA", "ap-southeast-3", "MALAYSIA", "ap-southeast-5",
            "MELBOURNE", "ap-southeast-4", "MUMBAI", "ap-south-1", "OSAKA", "ap-northeast-3",
            "SEOUL", "ap-northeast-2", "SINGAPORE", "ap-southeast-1", "SYDNEY", "ap-southeast-2",
            "THAILAND", "ap-southeast-7", "TOKYO", "ap-northeast-1", "CENTRAL", "ca-central-1",
            "CALGARY", "ca-west-1", "BEIJING", "cn-north-1", "NINGXIA", "cn-northwest-1",
            "FRANKFURT", "eu-central-1", "IRELAND", "eu-west-1", "LONDON", "eu-west-2", "MILAN", "eu-south-1",
            "PARIS", "eu-west-3", "SPAIN", "eu-south-2", "STOCKHOLM", "eu-north-1", "ZURICH", "eu-central-2",
            "TELAVIV", "il-central-1", "MEXICOCENTRAL", "mx-central-1", "BAHRAIN", "me-south-1",
            "UAE", "me-central-1", "SAOPAULO", "sa-east-1", "GOVCLOUDEAST", "us-gov-east-1",
            "GOVCLOUDWEST", "us-gov-west-1", "ISOLATEDUSEAST", "us-iso-east-1", "ISOLATEDUSEASTB", "us-isob-east-1",
            "ISOLATEDUSEASTF", "us-isof-east-1", "ISOLATEDUSSOUTHF", "us-isof-south-1",
            "ISOLATEDUSWEST", "us-iso-west-1", "ISOLATEDEUWEST", "eu-isoe-west-1"
        };
        // The array holds a name and then its code, in turn, so it must keep an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            NAMED.put(pairs[i], pairs[i + 1]);
        }
    }

    private final String region;

    private RegionUtils(String region) {
        this.region = region;
    }

    /** The region code, for example "us-east-1". */
    public String getRegion() {
        return region;
    }

    /**
     * The region code of a region code or listed name (any case, spaces ignored); "" when the value
     * is empty or is neither.
     */
    public static String normalizeRegion(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        // Spaces and underscores are dropped and the case is folded, so "Northern Virginia" and
        // "northern_virginia" both find NORTHERNVIRGINIA.
        String key = value.replace(" ", "").replace("_", "").toUpperCase(Locale.ROOT);
        String named = NAMED.get(key);
        if (named != null) {
            return named;
        }
        String code = value.trim().toLowerCase(Locale.ROOT);
        // A code is two letters, then one or more dash-separated words, then a number, as in
        // "us-gov-west-1". Anything else gives "".
        if (code.matches("[a-z]{2}(-[a-z]+)+-\\d+")) {
            return code;
        }
        return "";
    }

    /** The fallback of a value that is no known region: the value itself, trimmed; "" when empty. */
    public static String defaultRegion(String value) {
        return value == null ? "" : value.trim();
    }

    /** The region code to use for a value, us-east-1 when it is empty. */
    public static String resolve(String value) {
        if (value == null || value.trim().isEmpty()) {
            return DEFAULT.getRegion();
        }
        String code = normalizeRegion(value);
        // A value that is neither a code nor a listed name is passed on trimmed, not replaced by
        // us-east-1.
        return code.isEmpty() ? value.trim() : code;
    }

    /**
     * The host suffix of the region's service endpoints, for example "us-east-1.amazonaws.com";
     * "amazonaws.com" (the global endpoints) when the region is empty.
     */
    public static String toDomain(String value) {
        // Checked before resolve, which would give us-east-1 for an empty value instead of the
        // global suffix.
        if (value == null || value.trim().isEmpty()) {
            return "amazonaws.com";
        }
        // For example, "OREGON" gives "us-west-2.amazonaws.com" and "cn-north-1" gives
        // "cn-north-1.amazonaws.com.cn".
        String code = resolve(value);
        return code + "." + partitionDomain(code);
    }

    /** Same as {@link #toDomain(String)}. */
    public static String getDomain(String value) {
        return toDomain(value);
    }

    /**
     * The partition is chosen by the code's prefix. Any other code, unknown ones included, gets
     * amazonaws.com.
     */
    private static String partitionDomain(String code) {
        if (code.startsWith("cn-")) {
            return "amazonaws.com.cn";
        } else if (code.startsWith("us-isob-")) {
            return "sc2s.sgov.gov";
        } else if (code.startsWith("us-isof-")) {
            return "csp.hci.ic.gov";
        } else if (code.startsWith("us-iso-")) {
            return "c2s.ic.gov";
        } else if (code.startsWith("eu-isoe-")) {
            return "cloud.adc-e.uk";
        }
        return "amazonaws.com";
    }

    /**
     * The Authorization value of a request signed over its host and x-amz-date headers.
     *
     * @param service The signing name of the service, for example "sts".
     * @param clock The time of the request; its UTC date is the date of the credential scope
     *     unless the timestamp gives one.
     * @param url The whole request URL, query included.
     * @param payload The request body ("" for none).
     * @param timestamp The x-amz-date value (yyyyMMdd'T'HHmmss'Z') sent with the request.
     */
    public static String sign(String service, String accessKey, String secretKey, Clock clock, String region,
            String method, String url, String payload, String timestamp) throws RSBException {
        // Only host and x-amz-date are signed here. Other headers the request sends are left out
        // of the signature.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("host", hostOf(url));
        // An empty timestamp is replaced by the clock's UTC time (now when clock is null).
        headers.put("x-amz-date", timestampOf(clock, timestamp));
        return buildAuthorizationHeader(service, accessKey, secretKey, clock, region, method, url, payload, headers);
    }

    /**
     * The Authorization value of a request signed over all the given headers (names in any case;
     * "host" and "x-amz-date" should be among them).
     */
    public static String buildAuthorizationHeader(String service, String accessKey, String secretKey, Clock clock,
            String region, String method, String url, String payload, Hashtable<String, String> headers)
            throws RSBException {
        // A null payload is hashed as the empty body.
        return authorizationForHash(service, accessKey, secretKey, clock, region, method, url,
                hex(sha256(payload == null ? "" : payload)), headers);
    }

    /** As {@link #buildAuthorizationHeader}, given the hex SHA-256 of the body instead of the body. */
    static String authorizationForHash(String service, String accessKey, String secretKey, Clock clock,
            String region, String method, String url, String payloadHash, Hashtable<String, String> headers)
            throws RSBException {
        if (StringUtil.isNullOrEmpty(accessKey) || StringUtil.isNullOrEmpty(secretKey)) {
            throw ExceptionHelper.create("The AWS access key and secret key must be specified to sign the request.");
        }
        // An empty region signs for us-east-1; an unknown value signs for itself, trimmed.
        String signingRegion = resolve(region);
        // The TreeMap sorts the lowercased names, which gives the order the canonical headers
        // need. Names that differ only in case or surrounding spaces collapse into one entry.
        TreeMap<String, String> canonical = new TreeMap<String, String>();
        for (Enumeration<String> e = headers.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            String value = headers.get(name);
            // Inner runs of whitespace become one space, so "a   b" is signed as "a b".
            canonical.put(name.trim().toLowerCase(Locale.ROOT), value == null ? "" : value.trim().replaceAll("\\s+", " "));
        }
        String amzDate = canonical.get("x-amz-date");
        // Without an x-amz-date header, the scope date comes from the clock.
        if (amzDate == null) {
            amzDate = timestampOf(clock, null);
        }
        // The first 8 characters (yyyyMMdd) are the scope date. A value shorter than 8 characters
        // makes substring throw.
        String date = amzDate.substring(0, 8);

        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : canonical.entrySet()) {
            canonicalHeaders.append(h.getKey()).append(':').append(h.getValue()).append('\n');
            if (signedHeaders.length() > 0) {
                signedHeaders.append(';');
            }
            signedHeaders.append(h.getKey());
        }

        URI uri = toUri(url);
        // Each canonical header line already ends in a newline, so the extra "\n" leaves the blank
        // line between the headers and the signed names.
        String canonicalRequest = method.toUpperCase(Locale.ROOT) + "\n"
                + canonicalPath(uri.getRawPath()) + "\n"
                + canonicalQuery(uri.getRawQuery()) + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + payloadHash;

        // For example: yyyyMMdd/us-east-1/sts/aws4_request.
        String scope = date + "/" + signingRegion + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest));

        // The key is derived by chaining HMACs over the date, region, service and "aws4_request",
        // in that order; each result keys the next step.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, signingRegion);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        // Credential gives the access key and the scope, SignedHeaders gives the same ";"-joined
        // names that went into the canonical request.
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature;
    }

    /** The Host header of a URL: the host, with the port when it is not the scheme's default. */
    static String hostOf(String url) throws RSBException {
        URI uri = toUri(url);
        String host = uri.getHost();
        if (host == null) {
            throw ExceptionHelper.create("The URL [{0}] has no host.", url);
        }
        int port = uri.getPort();
        boolean defaultPort = port == -1
                || ("https".equalsIgnoreCase(uri.getScheme()) && port == 443)
                || ("http".equalsIgnoreCase(uri.getScheme()) && port == 80);
        return defaultPort ? host : host + ":" + port;
    }

    private static String timestampOf(Clock clock, String timestamp) {
        if (!StringUtil.isNullOrEmpty(timestamp)) {
            return timestamp;
        }
        Clock c = clock == null ? Clock.now() : clock;
        return c.toUtc().format("yyyyMMdd'T'HHmmss'Z'");
    }

    private static URI toUri(String url) throws RSBException {
        try {
            // java.net.URI rejects unencoded spaces and other illegal characters; the failure is
            // reported as an RSBException naming the URL.
            return new URI(url);
        } catch (Exception ex) {
            throw ExceptionHelper.create("The URL [{0}] is not valid: {1}", url, ex.getMessage());
        }
    }

    /** Each path segment decoded and encoded again by RFC 3986; "/" for an empty path. */
    private static String canonicalPath(String rawPath) {
        if (rawPath == null || rawPath.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        // Limit -1 keeps empty segments, so doubled and trailing slashes survive: "/a//b/" keeps
        // all four slashes.
        String[] segments = rawPath.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            // Decoding first keeps encoded characters from being encoded twice: "%20" stays "%20"
            // and does not become "%2520".
            sb.append(encode(decode(segments[i])));
        }
        return sb.toString();
    }

    /** The query parameters encoded by RFC 3986 and sorted by name, then value. */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        ArrayList<String[]> params = new ArrayList<String[]>();
        // Empty parts from "&&" or a trailing "&" are skipped. A part without "=" gets an empty
        // value.
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            // Sorting compares the encoded forms, so the order is that of the strings actually
            // signed.
            params.add(new String[] { encode(decode(name)), encode(decode(value)) });
        }
        // A name that is repeated is ordered by its values.
        Collections.sort(params, (a, b) -> {
            int c = a[0].compareTo(b[0]);
            return c != 0 ? c : a[1].compareTo(b[1]);
        });
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            // "+" is escaped first so that URLDecoder keeps it as a plus instead of a space. A
            // malformed escape leaves the text unchanged.
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception ex) {
            return s;
        }
    }

    /** RFC 3986 encoding: only A-Z a-z 0-9 - _ . ~ stay as they are. */
    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is taken unsigned, so a non-ASCII character becomes one %XX per
            // byte: "é" gives "%C3%A9".
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c);
            } else {
                // The hex digits are upper case here, unlike hex(), which gives lower case.
                sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    static byte[] sha256(String text) throws RSBException {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] sha256(byte[] data) throws RSBException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }

    static byte[] hmac(byte[] key, String data) throws RSBException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Lower-case hex, two digits per byte: a SHA-256 gives 64 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
