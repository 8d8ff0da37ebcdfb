package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licensing of the driver: the node id that names this machine to the licence server, the check
 * a product key must pass before it is sent, the address of the licence server, and the check
 * of installed licence data.
 * <p>
 * The licence server is asked at the address of the system property {@value #SERVER_PROPERTY}
 * (by default the vendor's server). Licence data is only ever written by the server: it must be
 * signed with the server's key, whose public half is given by the system property
 * {@value #SERVER_KEY_PROPERTY} (Base64 of an X.509 RSA key, or the path of a file holding it).
 * Without that key no licence data verifies, so nothing made locally can pass for a licence.
 */
public abstract class LicenseManager {
    /** System property: the URL of the licence server's activation page. */
    public static final String SERVER_PROPERTY = "rest.license.url";
    /** System property: the licence server's public key, Base64 X.509 or a file that holds it. */
    public static final String SERVER_KEY_PROPERTY = "rest.license.publickey";

    /** The licence data read last (name to value), null until read; see {@link #initializeLicense()}. */
    private static volatile Map<String, String> loadedLicense;
    /**
     * The file the cached data came from. Asking for another file makes the cache stale.
     */
    private static volatile File loadedFrom;

    /** Where the licence data of this installation is kept. */
    public abstract File getLicenseFile();

    /**
     * The activation page of the licence server: the system property {@value #SERVER_PROPERTY}
     * when set, else the given address.
     */
    public static String getServerUrl(String defaultUrl) {
        // A blank property counts as unset, and the value is trimmed.
        String url = System.getProperty(SERVER_PROPERTY);
        return url == null || url.trim().isEmpty() ? defaultUrl : url.trim();
    }

    /**
     * The id of this machine: a digest of its host name and the hardware addresses of its network
     * interfaces, as three groups of four hex digits ("1A2B-3C4D-5E6F").
     */
    public static String getNodeId() throws Exception {
        StringBuilder sb = new StringBuilder();
        try {
            // The host name is lower-cased, so a change of case keeps the id. If the lookup fails,
            // "localhost" is used.
            sb.append(InetAddress.getLocalHost().getHostName().toLowerCase());
        } catch (IOException e) {
            sb.append("localhost");
        }
        List<String> macs = new ArrayList<String>();
        Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
        while (nics != null && nics.hasMoreElements()) {
            NetworkInterface nic = nics.nextElement();
            // Loopback interfaces and interfaces without a hardware address do not count.
            byte[] mac = nic.isLoopback() ? null : nic.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                macs.add(toHex(mac));
            }
        }
        // Sorting keeps the id independent of the order the interfaces are listed in.
        Collections.sort(macs);
        for (String mac : macs) {
            // The text hashed looks like "host|001a2b3c4d5e|0a1b2c3d4e5f".
            sb.append('|').append(mac);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        String hex = toHex(digest).toUpperCase();
        // The id is the first 12 hex digits (48 bits) of the digest, upper-cased. A new host name
        // or network adapter changes it, and licences bound to the old id stop matching.
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12);
    }

    /**
     * Turns the key text of a zero-terminated buffer into its checking form, in place from the
     * offset: letters in upper case, the separators ('-' and blanks) the user may type taken out.
     * The freed bytes at the end become zeros.
     */
    protected void transformBytes(byte[] data, int offset) {
        int w = offset;
        int r = offset;
        // Stops at the first zero or at the end of the array. w never passes r, so rewriting in
        // place is sound.
        for (; r < data.length && data[r] != 0; r++) {
            byte b = data[r];
            if (b == '-' || b == ' ' || b == '\t') {
                continue;
            }
            if (b >= 'a' && b <= 'z') {
                b = (byte) (b - 'a' + 'A');
            }
            data[w++] = b;
        }
        // The bytes between the new end and the old end are zeroed: "ab-cd" followed by a zero
        // becomes "ABCD" and two zeros.
        for (; w < r; w++) {
            data[w] = 0;
        }
    }

    /**
     * Mixes the two bytes into the zero-terminated key buffer, one way: the bytes before the zero
     * are replaced with a digest of themselves and the two bytes; the length stays.
     */
    protected void mixKey(byte[] key, byte first, byte second) throws Exception {
        // n is the key length before its zero. Past 32 bytes the digest bytes repeat.
        int n = 0;
        while (n < key.length && key[n] != 0) {
            n++;
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key, 0, n);
        md.update(first);
        md.update(second);
        byte[] digest = md.digest();
        for (int i = 0; i < n; i++) {
            byte b = digest[i % digest.length];
            // a zero would end the key early
            key[i] = b == 0 ? (byte) 1 : b;
        }
    }

    /**
     * Checks a product key (its checking form, zero-terminated) before it is sent: the key is
     * letters and digits, at least 10 of them, and it ends in a check of 4 characters, or, when
     * the 6-byte check was split off the key (tail not empty), that check. The check is made from
     * the key and the extra bytes with the mixed validation key. Returns 0 when the key passes, 1
     * when it is not formed like a key, 2 when its check does not match.
     */
    protected int validateProductKey(byte[] key, byte[] extra, byte[] tail, byte[] validationKey) throws Exception {
        String text = zeroTerminated(key);
        String check;
        String body;
        // A null or empty tail means the check is the key's last 4 characters.
        String tailText = tail == null ? "" : zeroTerminated(tail);
        if (tailText.length() > 0) {
            check = tailText;
            body = text;
        } else {
            // 14 characters are needed: 10 for the body and 4 for the check.
            if (text.length() < 14) {
                return 1;
            }
            check = text.substring(text.length() - 4);
            body = text.substring(0, text.length() - 4);
        }
        // The body must have at least 10 characters even when the check came in the tail.
        if (body.length() < 10 || !isKeyText(body) || !isKeyText(check)) {
            return 1;
        }
        int vlen = 0;
        while (vlen < validationKey.length && validationKey[vlen] != 0) {
            vlen++;
        }
        // An empty validation key leaves nothing to check with, so the key counts as not formed.
        if (vlen == 0) {
            return 1;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // Only the bytes before the validation key's zero form the HMAC key.
        mac.init(new SecretKeySpec(validationKey, 0, vlen, "HmacSHA256"));
        mac.update(body.getBytes(StandardCharsets.US_ASCII));
        if (extra != null) {
            mac.update(extra);
        }
        byte[] digest = mac.doFinal();
        // This alphabet has 32 symbols; it has no I, O, 0 or 1.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < check.length(); i++) {
            // Each check character comes from one digest byte modulo 32. A byte of 200 gives index
            // 8, which is 'J'.
            expected.append(alphabet.charAt((digest[i] & 0xFF) % alphabet.length()));
        }
        // MessageDigest.isEqual compares the whole length, so the time taken does not show how
        // many characters matched.
        return MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.US_ASCII),
                check.getBytes(StandardCharsets.US_ASCII)) ? 0 : 2;
    }

    /** Forgets the licence data read before, so that the next check reads it again. */
    public static void initializeLicense() {
        loadedLicense = null;
        loadedFrom = null;
    }

    /**
     * Checks the licence data: the given text (runtimeKey), else the file {@link #getLicenseFile()}.
     * The data must be licence data ("REGEDIT4" and "Name"="Value" lines) signed by the licence
     * server (Signature, over the other values), for this machine (NodeId, unless ignoreNode) and
     * not expired (Expires, yyyy-MM-dd, unless ignoreExpiry). On success details[0] describes
     * the licence and daysLeft[0] tells the days it has left (-1 when it does not expire). On
     * failure errorCode[0] is set (0 no licence data, 1 not licence data, 2 not signed by the
     * licence server, 3 another machine, 4 expired), details[0] says why, and an exception is
     * thrown.
     *
     * @param mode 0 to check the licence as installed; other modes are not known
     */
    protected void checkLicense(int mode, String runtimeKey, int[] errorCode, String[] details,
            boolean ignoreExpiry, boolean ignoreNode, int[] daysLeft) throws Exception {
        // fail always throws, so each step after a check runs only when that check passed.
        if (mode != 0) {
            fail(errorCode, details, 1, "Unknown licence check mode " + mode + ".");
        }
        Map<String, String> values;
        // Text passed in is neither cached nor touches the cache.
        if (runtimeKey != null) {
            values = parseLicense(runtimeKey);
        } else {
            File file = getLicenseFile();
            values = loadedLicense;
            // Cached data is reused only for the same file. initializeLicense forces a fresh read.
            if (values == null || !file.equals(loadedFrom)) {
                if (file == null || !file.isFile()) {
                    fail(errorCode, details, 0, "No licence is installed" + (file == null ? "." : " at " + file.getPath() + "."));
                }
                values = parseLicense(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // The data is cached before it is verified. The signature is still checked on
                // every call, so the cache skips no check.
                loadedLicense = values;
                loadedFrom = file;
            }
        }
        // parseLicense gives null when there is no "REGEDIT4" or no "Name"="Value" line.
        if (values == null) {
            fail(errorCode, details, 1, "The licence file does not hold licence data.");
        }
        String signature = values.get("signature");
        // A missing signature fails the same way as a wrong one.
        if (signature == null || !verifySignature(values, signature)) {
            fail(errorCode, details, 2, "The licence data is not signed by the licence server.");
        }
        // String.valueOf turns a missing NodeId into "null", which never matches a node id.
        if (!ignoreNode && !getNodeId().equalsIgnoreCase(String.valueOf(values.get("nodeid")))) {
            fail(errorCode, details, 3, "The licence was issued for another machine.");
        }
        int days = -1;
        String expires = values.get("expires");
        if (expires != null && !expires.trim().isEmpty()) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing is in UTC and not lenient, so an impossible day, such as the 30th of
            // February, is refused.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            Date end;
            try {
                end = f.parse(expires.trim());
            } catch (ParseException e) {
                fail(errorCode, details, 1, "The licence data has an invalid expiry date.");
                // fail has already thrown. The return only lets the compiler see end as assigned.
                return;
            }
            // The licence holds through the whole expiry day in UTC: one day (86400000 ms) is
            // added to its start.
            long left = end.getTime() + 86400000L - System.currentTimeMillis();
            if (left <= 0 && !ignoreExpiry) {
                fail(errorCode, details, 4, "The licence expired on " + expires.trim() + ".");
            }
            // Days are rounded down: 1.5 days left gives 1. An expiry that is ignored gives 0.
            days = (int) Math.max(0, left / 86400000L);
        }
        if (daysLeft != null && daysLeft.length > 0) {
            daysLeft[0] = days;
        }
        if (details != null && details.length > 0) {
            // Without a Name value the text reads "Licensed to null".
            details[0] = "Licensed to " + values.get("name") + (days < 0 ? "" : ", " + days + " days left");
        }
    }

    /**
     * Reads licence data: "REGEDIT4" followed by "Name"="Value" lines (section lines in brackets
     * are skipped); names are kept in lower case. Null when the text is not licence data.
     */
    protected static Map<String, String> parseLicense(String text) {
        // "REGEDIT4" may stand anywhere in the text.
        if (text == null || text.indexOf("REGEDIT4") < 0) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Both "\n" and "\r\n" line ends are accepted.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (!line.startsWith("\"")) {
                continue;
            }
            // A name ends at its next quote, so a name cannot hold a quote.
            int end = line.indexOf('"', 1);
            int eq = end < 0 ? -1 : line.indexOf('=', end);
            if (eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            // One pair of surrounding quotes is removed. Unquoted values are kept as they are, and
            // escapes inside are not undone.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Names are lower-cased. A repeated name replaces the value but keeps its first
            // position, and that order is the order that is signed.
            values.put(line.substring(1, end).toLowerCase(), value);
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * Verifies the Signature value (Base64, SHA256withRSA) over the other values, each as
     * "name=value\n" in the order they stand, with the licence server's public key; false without
     * that key.
     */
    private static boolean verifySignature(Map<String, String> values, String signature) {
        try {
            PublicKey key = serverKey();
            if (key == null) {
                return false;
            }
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                // Every value except the signature is signed, in file order, with lower-case
                // names, e.g. "name=x\nnodeid=1A2B-3C4D-5E6F\n".
                if (!e.getKey().equals("signature")) {
                    signed.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            // The MIME decoder accepts Base64 broken over lines.
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            // Any failure, such as a bad key, bad Base64 or an unknown algorithm, counts as not
            // signed.
            return false;
        }
    }

    /** The licence server's public key from {@value #SERVER_KEY_PROPERTY}, or null. */
    private static PublicKey serverKey() throws Exception {
        String value = System.getProperty(SERVER_KEY_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        File f = new File(value.trim());
        // The value is read as a path when such a file exists; otherwise it is the key text
        // itself.
        if (f.isFile()) {
            value = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
        }
        // PEM armour lines and whitespace are removed, so a PEM file works as well as bare Base64.
        value = value.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(value);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Sends an activation request to the licence server (the URL with its parameters) and returns
     * its answer as text.
     */
    protected static String requestLicense(String url) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // The connection may take up to 30 s to open, and each read up to 60 s.
        c.setConnectTimeout(30000);
        c.setReadTimeout(60000);
        int status = c.getResponseCode();
        // For status 400 and above, the error body is read so the server's message reaches the
        // caller. That stream may be null.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                in.transferTo(out);
            } finally {
                in.close();
            }
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // An error answer that has a body is returned as text, not thrown.
        if (status >= 400 && body.trim().isEmpty()) {
            throw new IOException("The licence server answered HTTP " + status + " for " + url);
        }
        return body;
    }

    /**
     * Always throws. The callers in checkLicense depend on this.
     */
    private static void fail(int[] errorCode, String[] details, int code, String message) throws Exception {
        if (errorCode != null && errorCode.length > 0) {
            errorCode[0] = code;
        }
        if (details != null && details.length > 0) {
            details[0] = message;
        }
        throw ExceptionHelper.sourceException("LicenseException", message);
    }

    private static boolean isKeyText(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    private static String zeroTerminated(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        // Only the bytes before the first zero are read, as US-ASCII.
        return new String(b, 0, n, StandardCharsets.US_ASCII);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }
}
