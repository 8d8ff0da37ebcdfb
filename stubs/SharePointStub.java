// SharePointStub: a stand-in for a SharePoint Online site and the security token service it
// trusts, on 127.0.0.1:
//   POST /extSTS.srf      the security token service (WS-Trust SOAP): a user name token for the
//                         site gives a BinarySecurityToken and its expiry; a wrong password gives
//                         the SOAP fault of the real service
//   POST /_forms/default.aspx?wa=wsignin1.0   the site's sign-in: the token gives the FedAuth and
//                         rtFa cookies (with a 302 to the site, as the real site answers)
//   GET  /_api/web/lists, /api/people   JSON that needs the FedAuth cookie
// Run: java stubs/SharePointStub.java [--port N] [--user U] [--password P]
// Defaults: a free port, user alice@contoso.example / wonderland. The line
// "SharePointStub listening on http://127.0.0.1:PORT" tells the port. Point the driver at it
// with ConnectionType=SharePoint REST, URI=http://127.0.0.1:PORT/api/people and
// AzureEnvironment=http://127.0.0.1:PORT (where extSTS.srf is asked).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issues a security token for a matching user name and password, trades that token for FedAuth and
 * rtFa cookies, and admits API requests that carry a FedAuth value it issued. The Expires it
 * states is never enforced, so issued tokens and cookies stay valid for as long as the process
 * runs, unlike real SharePoint sign-ins, which lapse.
 */
public class SharePointStub {
    static String user = "alice@contoso.example", password = "wonderland";
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Set<String> fedAuth = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SharePointStub::handle);
        server.start();
        System.out.println("SharePointStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("request: " + x.getRequestMethod() + " " + x.getRequestURI());
            if (path.equals("/extSTS.srf")) {
                sts(x, body);
            } else if (path.equals("/_forms/default.aspx")) {
                if (!tokens.contains(body.trim())) {
                    send(x, 403, "text/html", "<html><body>403 FORBIDDEN: the security token is not valid.</body></html>");
                    return;
                }
                String cookie = "77u/" + UUID.randomUUID();
                fedAuth.add(cookie);
                x.getResponseHeaders().add("Set-Cookie", "rtFa=" + UUID.randomUUID() + "; domain=127.0.0.1; path=/; secure; HttpOnly");
                x.getResponseHeaders().add("Set-Cookie", "FedAuth=" + cookie + "; path=/; secure; HttpOnly");
                x.getResponseHeaders().add("Location", "/");
                send(x, 302, "text/html", "<html><head><title>Object moved</title></head><body></body></html>");
            } else if (path.startsWith("/_api/") || path.startsWith("/api/")) {
                String cookies = x.getRequestHeaders().getFirst("Cookie");
                Matcher m = Pattern.compile("FedAuth=([^;]+)").matcher(cookies == null ? "" : cookies);
                if (!m.find() || !fedAuth.contains(m.group(1).trim())) {
                    send(x, 403, "application/json", "{\"error\":{\"code\":\"-2147024891, System.UnauthorizedAccessException\",\"message\":{\"lang\":\"en-US\",\"value\":\"Access denied.\"}}}");
                } else {
                    // Every /_api/ or /api/ path, with any method, gets this same two-person
                    // array, whereas SharePoint's /_api/web/lists describes the site's lists.
                    send(x, 200, "application/json", "[{\"name\":\"Ann\",\"age\":31},{\"name\":\"Bob\",\"age\":42}]");
                }
            } else {
                send(x, 404, "text/plain", "Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", "stub error: " + e);
        }
    }

    static void sts(HttpExchange x, String body) throws IOException {
        String u = tag(body, "Username"), pw = tag(body, "Password"), site = tag(body, "Address");
        if (!user.equalsIgnoreCase(u) || !password.equals(pw)) {
            send(x, 500, "application/soap+xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" "
                    + "xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\">"
                    + "<S:Body><S:Fault><S:Code><S:Value>S:Sender</S:Value><S:Subcode><S:Value>wst:FailedAuthentication</S:Value></S:Subcode></S:Code>"
                    + "<S:Reason><S:Text xml:lang=\"en-US\">Authentication Failure</S:Text></S:Reason><S:Detail><psf:error><psf:value>0x80048821</psf:value>"
                    + "<psf:internalerror><psf:code>0x80041012</psf:code><psf:text>AADSTS50126: Error validating credentials due to invalid username or password.</psf:text>"
                    + "</psf:internalerror></psf:error></S:Detail></S:Fault></S:Body></S:Envelope>");
            return;
        }
        String token = "t=" + UUID.randomUUID() + "&p=";
        tokens.add(token);
        String expires = Instant.now().plus(8, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", ".0000000Z");
        send(x, 200, "application/soap+xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
                + "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><S:Body><wst:RequestSecurityTokenResponse>"
                + "<wst:TokenType>urn:passport:compact</wst:TokenType><wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
                + "<wsa:EndpointReference xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:Address>" + site + "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo>"
                + "<wst:Lifetime><wsu:Created>" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</wsu:Created><wsu:Expires>" + expires + "</wsu:Expires></wst:Lifetime>"
                + "<wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">" + token.replace("&", "&amp;") + "</wsse:BinarySecurityToken>"
                + "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
    }

    /** The text of the first element with this local name. */
    static String tag(String xml, String local) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + local + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + local + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
