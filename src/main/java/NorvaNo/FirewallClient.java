/*
 * Carries HTTP/1.1 exchanges over a socket opened through a firewall. forRequest picks the
 * firewall settings, and send loops over redirects. On each pass, open connects to the firewall,
 * negotiates a CONNECT tunnel or a SOCKS connection, and wraps it in TLS for https; exchange then
 * writes the request head and body by hand and parses the response head. The returned Response
 * streams its body straight from the socket through Body. Every pass uses a new connection, since
 * each request says Connection: close. A followed redirect closes the old socket; the final one
 * stays open until its body is closed.
 */
package NorvaNo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.ArrayList;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Sends HTTP/1.1 requests through a firewall, which the JDK HttpClient cannot do: TUNNEL opens an
 * HTTP CONNECT tunnel (with Proxy-Authorization Basic for a firewall user), SOCKS4 and SOCKS5 ask
 * a SOCKS server for the connection (SOCKS5 with user name and password, RFC 1929, for a firewall
 * user). https requests run TLS inside the connection with the client's SSL context.
 * <p>
 * The firewall is the request's own (firewall_type, firewall_server ... inputs), else the
 * connection's FirewallType, FirewallServer, FirewallPort, FirewallUser and FirewallPassword.
 */
final class FirewallClient {
    /**
     * The upper-cased type TUNNEL, SOCKS4 or SOCKS5, as checked by forRequest.
     */
    private final String type;
    private final String server;
    private final int port;
    private final String user;
    private final String password;

    private FirewallClient(String type, String server, int port, String user, String password) {
        this.type = type;
        this.server = server;
        // A port of 0 or less takes the usual default: 80 for a CONNECT tunnel, 1080 for SOCKS.
        this.port = port > 0 ? port : type.equals("TUNNEL") ? 80 : 1080;
        this.user = user;
        // A null password is sent as empty in Basic and SOCKS5 authentication.
        this.password = password == null ? "" : password;
    }

    /** The firewall of the request, or null when it has none (no FirewallType, NONE, or no server). */
    static FirewallClient forRequest(HttpTransport transport, HttpRequestSettings settings) throws IOException {
        // Once the request names a firewall type, all its firewall settings come from the request;
        // server, port, user and password are then never taken from the connection.
        boolean own = !StringUtil.isNullOrEmpty(settings.getFirewallType());
        String type = own ? settings.getFirewallType() : transport.getSetting("FirewallType");
        String server = own ? settings.getFirewallServer() : transport.getSetting("FirewallServer");
        if (StringUtil.isNullOrEmpty(type) || type.trim().equalsIgnoreCase("NONE") || StringUtil.isNullOrEmpty(server)) {
            return null;
        }
        type = type.trim().toUpperCase(Locale.ROOT);
        if (!type.equals("TUNNEL") && !type.equals("SOCKS4") && !type.equals("SOCKS5")) {
            throw new IOException("FirewallType should be NONE, TUNNEL, SOCKS4 or SOCKS5, not " + type + ".");
        }
        // The connection's FirewallPort is read with 0 as the fallback for parseInt, so the
        // constructor's default port applies then.
        return own ? new FirewallClient(type, server.trim(), settings.getFirewallPort(), settings.getFirewallUser(), settings.getFirewallPassword())
                : new FirewallClient(type, server.trim(), StringUtil.parseInt(transport.getSetting("FirewallPort"), 0),
                        transport.getSetting("FirewallUser"), transport.getSetting("FirewallPassword"));
    }

    /**
     * Sends the request (with the body, or null for none) and returns the response, following
     * redirects as the client does; the client gives the SSL context and the connect timeout.
     */
    HttpResponse<InputStream> send(HttpClient client, HttpRequest request, byte[] body) throws IOException {
        URI uri = request.uri();
        String method = request.method();
        // A request without a timeout gives 0, which setSoTimeout takes as no read timeout; the
        // same holds for the connect timeout below.
        int timeout = (int) request.timeout().orElse(Duration.ZERO).toMillis();
        // Each pass sends to uri over a new connection; redirects counts the hops already
        // followed.
        for (int redirects = 0; ; redirects++) {
            Socket socket = open(client, uri, (int) client.connectTimeout().orElse(Duration.ZERO).toMillis(), timeout);
            try {
                Response response = exchange(request, socket, uri, method, body);
                String location = response.headers().firstValue("location").orElse(null);
                int status = response.statusCode();
                // Location may be relative, so it is resolved against the current address.
                URI next = location == null ? null : uri.resolve(location);
                // like the client: at most 5 redirects, and none from https to http
                if (client.followRedirects() == HttpClient.Redirect.NEVER || next == null || redirects >= 5
                        || (status != 301 && status != 302 && status != 303 && status != 307 && status != 308)
                        || (uri.getScheme().equalsIgnoreCase("https") && !"https".equalsIgnoreCase(next.getScheme()))) {
                    return response;
                }
                socket.close();
                // A 303 turns any method but HEAD into a GET without a body. A 301 or 302 does so
                // for POST only. A 307 or 308 keeps the method and the body.
                if (status == 303 ? !method.equals("HEAD") : (status <= 302 && method.equals("POST"))) {
                    method = "GET";
                    body = null;
                }
                uri = next;
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e;
            }
        }
    }

    /** A connection to the host of the address through the firewall (TLS for https). */
    private Socket open(HttpClient client, URI uri, int connectTimeout, int timeout) throws IOException {
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        // Without a port in the address, 443 is used for https and 80 otherwise.
        int hostPort = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        Socket socket = new Socket();
        try {
            // The socket connects to the firewall, not to the host; the firewall then reaches
            // host:hostPort.
            socket.connect(new InetSocketAddress(server, port), connectTimeout);
            socket.setSoTimeout(timeout);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // An empty user means no credentials are sent in any of the three protocols.
            byte[] u = StringUtil.isNullOrEmpty(user) ? new byte[0] : user.getBytes(StandardCharsets.UTF_8);
            if (type.equals("TUNNEL")) {
                String target = host + ":" + hostPort;
                // Basic credentials are user:password in Base64; for example, user a with password
                // b gives YTpi.
                out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + (u.length == 0 ? "" : "Proxy-Authorization: Basic "
                        + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)) + "\r\n") + "\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                // The status and headers are read byte by byte, so nothing the firewall sends
                // after the blank line is consumed before TLS or the request.
                String status = readLine(in);
                while (!readLine(in).isEmpty()) {
                    // the headers of the CONNECT answer say nothing the tunnel needs
                }
                // Any 2xx status opens the tunnel; anything else, such as 407, fails with the
                // status line.
                if (!status.matches("HTTP/\\S+ 2\\d\\d.*")) {
                    throw new IOException("The firewall " + server + " refused the tunnel to " + target + ": " + status);
                }
            } else if (type.equals("SOCKS4")) {
                InetAddress address = null;
                try {
                    address = InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    // SOCKS4a: the firewall resolves the name
                }
                boolean named = !(address instanceof Inet4Address);
                // Version 4 and command CONNECT are followed by the port in network byte order;
                // for example, 443 gives the bytes 1 and 187.
                b.write(new byte[] { 4, 1, (byte) (hostPort >> 8), (byte) hostPort });
                b.writeBytes(named ? new byte[] { 0, 0, 0, 1 } : address.getAddress());
                // The user id ends with a zero byte, even when it is empty.
                b.writeBytes(u);
                b.write(0);
                if (named) {
                    b.writeBytes(host.getBytes(StandardCharsets.UTF_8));
                    b.write(0);
                }
                out.write(b.toByteArray());
                // The reply is 8 bytes long, and its second byte 90 means the request was granted.
                byte[] r = new byte[8];
                in.readFully(r);
                if (r[1] != 90) {
                    throw new IOException("The SOCKS4 firewall " + server + " refused the connection to " + host + ":" + hostPort + " (code " + (r[1] & 0xff) + ").");
                }
            } else {
                // The greeting sends version 5 with the methods offered: no authentication (0)
                // and, when a user is set, user name and password (2).
                out.write(u.length > 0 ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
                byte[] r = new byte[2];
                in.readFully(r);
                // The server must pick method 0, or method 2 only when credentials were offered.
                if (r[0] != 5 || (r[1] != 0 && (r[1] != 2 || u.length == 0))) {
                    throw new IOException("The SOCKS5 firewall " + server + " accepts none of the offered authentication methods.");
                }
                if (r[1] == 2) {
                    byte[] p = password.getBytes(StandardCharsets.UTF_8);
                    // Subnegotiation version 1, then the user and the password, each prefixed by
                    // its length in one byte.
                    b.write(1);
                    b.write(u.length);
                    b.writeBytes(u);
                    b.write(p.length);
                    b.writeBytes(p);
                    out.write(b.toByteArray());
                    in.readFully(r);
                    if (r[1] != 0) {
                        throw new IOException("The SOCKS5 firewall " + server + " rejected the user name or password.");
                    }
                    // b is cleared so the connect request starts empty; without authentication it
                    // was never written.
                    b.reset();
                }
                byte[] h = host.getBytes(StandardCharsets.UTF_8);
                // Version 5, CONNECT, a reserved 0 and address type 3 (a domain name) with its
                // length byte, so the firewall always resolves the host.
                b.write(new byte[] { 5, 1, 0, 3, (byte) h.length });
                b.writeBytes(h);
                b.write(new byte[] { (byte) (hostPort >> 8), (byte) hostPort });
                out.write(b.toByteArray());
                // The first four reply bytes are version, status, reserved and the address type
                // that sizes the rest. All of the rest must be read before the tunneled stream
                // starts; for a name of length 9, 11 more bytes are skipped.
                r = new byte[4];
                in.readFully(r);
                if (r[1] != 0) {
                    throw new IOException("The SOCKS5 firewall " + server + " refused the connection to " + host + ":" + hostPort + " (code " + (r[1] & 0xff) + ").");
                }
                // the bound address: IPv4, a name, or IPv6, then the port
                in.readFully(new byte[(r[3] == 1 ? 4 : r[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
            }
            if (!https) {
                return socket;
            }
            // TLS runs inside the firewall connection with the client's SSL context; autoClose
            // true makes closing tls close the underlying socket too.
            SSLSocket tls = (SSLSocket) client.sslContext().getSocketFactory().createSocket(socket, host, hostPort, true);
            SSLParameters params = tls.getSSLParameters();
            // HTTPS endpoint identification checks the server certificate against the host, not
            // against the firewall.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            tls.startHandshake();
            return tls;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /** Writes the request on the connection and reads the head of the response; the body streams from the connection. */
    private static Response exchange(HttpRequest request, Socket socket, URI uri, String method, byte[] body) throws IOException {
        // The request line uses the raw path and query, with "/" for an empty path; Host is the
        // raw authority, which includes the port when the address has one.
        StringBuilder head = new StringBuilder(method).append(' ').append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\nHost: ").append(uri.getRawAuthority()).append("\r\n");
        for (Map.Entry<String, List<String>> e : request.headers().map().entrySet()) {
            // Proxy-Authorization never reaches the server. Content-Type is dropped when there is
            // no body, for example after a redirect turns a POST into a GET.
            if (!e.getKey().equalsIgnoreCase("Proxy-Authorization") && (body != null || !e.getKey().equalsIgnoreCase("Content-Type"))) {
                for (String v : e.getValue()) {
                    head.append(e.getKey()).append(": ").append(v).append("\r\n");
                }
            }
        }
        // Connection: close lets a body without a length end when the connection closes, and ties
        // each connection to one exchange.
        head.append(body == null ? "" : "Content-Length: " + body.length + "\r\n").append("Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        out.flush();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String status;
        Map<String, List<String>> headers;
        do { // an interim 1xx answer is followed by the real one
            status = readLine(in);
            // Header names are matched in any case, and repeated headers collect in order in one
            // list.
            headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                // A line without a colon, or starting with one, is skipped.
                if (colon > 0) {
                    headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<String>()).add(line.substring(colon + 1).trim());
                }
            }
        } while (status.matches("HTTP/\\S+ 1\\d\\d.*"));
        if (!status.matches("HTTP/\\S+ \\d{3}.*")) {
            throw new IOException("The server sent no HTTP answer: " + status);
        }
        // Takes the three digits after the first space; for example, "HTTP/1.1 404 Not Found"
        // gives 404.
        int code = Integer.parseInt(status.substring(status.indexOf(' ') + 1, status.indexOf(' ') + 4));
        HttpHeaders h = HttpHeaders.of(headers, (n, v) -> true);
        // HEAD, 204 and 304 answers have no body, whatever their headers say.
        boolean chunked = !(method.equals("HEAD") || code == 204 || code == 304)
                && h.firstValue("transfer-encoding").orElse("").toLowerCase(Locale.ROOT).contains("chunked");
        // With no Content-Length, Long.MAX_VALUE marks a body that runs until the server closes;
        // Body ignores the length when the answer is chunked.
        long length = method.equals("HEAD") || code == 204 || code == 304 ? 0 : h.firstValueAsLong("content-length").orElse(Long.MAX_VALUE);
        return new Response(code, request, uri, h, new Body(in, socket, chunked, length), socket instanceof SSLSocket ? ((SSLSocket) socket).getSession() : null);
    }

    /** A line of the head (ISO-8859-1, without its CRLF), read byte by byte so nothing after it is taken. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to LF and drops one trailing CR, so lines ended by a bare LF are also accepted.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("The connection closed in the middle of an HTTP head.");
            }
            line.write(c);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** The response body: Content-Length bytes, chunks, or all up to the end; closing it closes the connection. */
    private static final class Body extends InputStream {
        private final InputStream in;
        private final Socket socket;
        /**
         * Stays true until the chunk of size zero is read.
         */
        private boolean chunked;
        private final boolean untilClose;
        /**
         * Whether a chunk has been read, so that its trailing CRLF must be skipped before the next
         * size line.
         */
        private boolean started;
        /**
         * Bytes left in the current chunk, or in the whole body when it is not chunked.
         */
        private long left;

        Body(InputStream in, Socket socket, boolean chunked, long length) {
            this.in = in;
            this.socket = socket;
            this.chunked = chunked;
            this.left = chunked ? 0 : length;
            // Only a body with neither chunks nor a length may end when the connection closes.
            this.untilClose = !chunked && length == Long.MAX_VALUE;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At the end of a chunk, the next hex size line is read, and extensions after ';' are
            // ignored; for example, "1a;x=y" gives 26 bytes.
            if (chunked && left == 0) {
                if (started) {
                    readLine(in); // the CRLF after a chunk
                }
                started = true;
                String size = readLine(in);
                left = Long.parseLong((size.indexOf(';') < 0 ? size : size.substring(0, size.indexOf(';'))).trim(), 16);
                // A zero size ends the body: trailers are read up to the blank line, and left
                // stays 0, so later reads return -1.
                if (left == 0) {
                    chunked = false;
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                }
            }
            // A read of zero bytes returns 0 while bytes remain, as InputStream requires.
            if (left <= 0 || len == 0) {
                return left <= 0 ? -1 : 0;
            }
            // Reads never go past the end of the chunk or the body, so the connection is not read
            // beyond the response.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) {
                if (!untilClose) {
                    throw new EOFException("The connection closed before the end of the response body.");
                }
                left = 0;
                return -1;
            }
            left -= n;
            return n;
        }

        @Override
        public int available() throws IOException {
            // Bounded by what remains of the current chunk or body, so it gives 0 at a chunk
            // boundary even when more is buffered.
            return (int) Math.min(in.available(), left);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket ends the connection; for https the TLS socket also closes the
            // firewall socket beneath it.
            socket.close();
        }
    }

    /** A response read from the connection. */
    private record Response(int statusCode, HttpRequest request, URI uri, HttpHeaders headers, InputStream body, SSLSession ssl)
            implements HttpResponse<InputStream> {
        /**
         * Redirects are followed inside send, so no earlier response is kept.
         */
        @Override
        public Optional<HttpResponse<InputStream>> previousResponse() {
            return Optional.empty();
        }

        @Override
        public Optional<SSLSession> sslSession() {
            // Empty for a plain http connection, which has no TLS session.
            return Optional.ofNullable(ssl);
        }

        @Override
        public HttpClient.Version version() {
            return HttpClient.Version.HTTP_1_1;
        }
    }
}
