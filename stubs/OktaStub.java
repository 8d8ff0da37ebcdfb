// OktaStub: a stand-in for an Okta organisation that signs users in to the AWS application, on
// 127.0.0.1:
//   POST /api/v1/authn                  the authentication API: user name and password give a
//                                       session token ({"status":"SUCCESS","sessionToken":...});
//                                       a wrong password gives Okta's E0000004 error
//   GET  /home/amazon_aws/{app}/272?onetimetoken=...   the AWS application's embed link: the page
//                                       with the SAMLResponse form field; the assertion names one
//                                       role and SAML provider (arn:aws:iam::123456789012:role/okta-stub,
//                                       arn:aws:iam::123456789012:saml-provider/okta-stub)
// Run: java stubs/OktaStub.java [--port N] [--user U] [--password P]
// Defaults: a free port, user alice / wonderland. The line "OktaStub listening on
// http://127.0.0.1:PORT" tells the port. Point the driver at it with AuthScheme=Okta,
// SSOLoginURL=http://127.0.0.1:PORT/home/amazon_aws/0oastub/272 and, for the AWS side,
// STSEndpointOverride=<AwsStub URL>/ (AwsStub accepts the assertions this stub makes).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OktaStub {
    static String user = "alice", password = "wonderland";
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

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
        server.createContext("/", OktaStub::handle);
        server.start();
        System.out.println("OktaStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("request: " + x.getRequestMethod() + " " + path);
        if (path.equals("/api/v1/authn")) {
            if (!user.equals(str(body, "username")) || !password.equals(str(body, "password"))) {
                send(x, 401, "application/json", "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\",\"errorId\":\"" + UUID.randomUUID() + "\"}");
                return;
            }
            // Only SUCCESS is returned. Real Okta can also answer with states such as MFA_REQUIRED
            // or PASSWORD_EXPIRED, which this stub never gives.
            String token = "stub-session-" + UUID.randomUUID();
            sessions.add(token);
            send(x, 200, "application/json", "{\"status\":\"SUCCESS\",\"sessionToken\":\"" + token + "\",\"_embedded\":{\"user\":{\"profile\":{\"login\":\"" + user + "\"}}}}");
        } else if (path.startsWith("/home/amazon_aws/")) {
            String q = x.getRequestURI().getQuery();
            Matcher m = Pattern.compile("onetimetoken=([^&]+)").matcher(q == null ? "" : q);
            if (!m.find() || !sessions.remove(m.group(1))) {
                send(x, 403, "text/html", "<html><body>Sign in required.</body></html>");
                return;
            }
            // The Response has no Issuer, signature, Conditions or validity times, which a real
            // Okta assertion carries. The app id in the path is not checked.
            String saml = "<saml2p:Response xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"stub-saml-" + UUID.randomUUID() + "\" Version=\"2.0\">"
                    + "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml2:Subject><saml2:NameID>" + user + "</saml2:NameID></saml2:Subject>"
                    + "<saml2:AttributeStatement>"
                    + "<saml2:Attribute Name=\"https://aws.amazon.com/SAML/Attributes/RoleSessionName\"><saml2:AttributeValue>" + user + "</saml2:AttributeValue></saml2:Attribute>"
                    + "<saml2:Attribute Name=\"https://aws.amazon.com/SAML/Attributes/Role\" NameFormat=\"urn:oasis:names:tc:SAML:2.0:attrname-format:uri\">"
                    + "<saml2:AttributeValue>arn:aws:iam::123456789012:role/okta-stub,arn:aws:iam::123456789012:saml-provider/okta-stub</saml2:AttributeValue>"
                    + "</saml2:Attribute></saml2:AttributeStatement></saml2:Assertion></saml2p:Response>";
            String value = Base64.getEncoder().encodeToString(saml.getBytes(StandardCharsets.UTF_8)).replace("+", "&#x2b;").replace("=", "&#x3d;");
            send(x, 200, "text/html", "<html><body><form id=\"appForm\" action=\"https&#x3a;&#x2f;&#x2f;signin.aws.amazon.com&#x2f;saml\" method=\"POST\">"
                    + "<input name=\"SAMLResponse\" type=\"hidden\" value=\"" + value + "\"/><input name=\"RelayState\" type=\"hidden\" value=\"\"/></form></body></html>");
        } else {
            send(x, 404, "text/plain", "Not Found");
        }
    }

    static String str(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
