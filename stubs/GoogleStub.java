// GoogleStub: a stand-in for the Google hosts the driver's Google credentials talk to, on 127.0.0.1:
//   POST /token        the OAuth token endpoint of service accounts: the JWT bearer grant
//                      (urn:ietf:params:oauth:grant-type:jwt-bearer) with an RS256 assertion
//                      signed by the service account key; refusals in Google's JSON
//                      (invalid_grant "Invalid JWT Signature." ...)
//   GET  /computeMetadata/v1/instance/service-accounts/default/token|email   the GCE metadata
//                      server (needs the "Metadata-Flavor: Google" header)
//   GET  /api/people   a JSON API that needs a bearer token this stub issued
// Run: java stubs/GoogleStub.java --key KEY.json [--port N]
// KEY.json is a service account key (client_email, private_key); assertions must be issued by
// its client_email and signed by its key. The line "GoogleStub listening on http://127.0.0.1:PORT"
// tells the port. Point the driver at it with PrivateEndpointNameAccessTokenUrl and
// OAuthJWTAudience=http://127.0.0.1:PORT/token, and MetadataEndpointOverride=http://127.0.0.1:PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the key once in main, then serves every request through one handler that shares the static
 * email, public key and set of issued tokens.
 */
public class GoogleStub {
    static String clientEmail;
    static PublicKey publicKey;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--key": readKey(new String(Files.readAllBytes(Paths.get(args[i + 1])), StandardCharsets.UTF_8)); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (publicKey == null) {
            throw new IllegalArgumentException("--key KEY.json is required");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GoogleStub::handle);
        server.start();
        System.out.println("GoogleStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void readKey(String json) throws Exception {
        clientEmail = str(json, "client_email");
        String pem = str(json, "private_key").replace("\\n", "\n");
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("request: " + x.getRequestMethod() + " " + path);
            if (path.equals("/token")) {
                Map<String, String> p = new HashMap<>();
                form(x.getRequestURI().getRawQuery(), p);
                form(body, p);
                token(x, p, "http://" + x.getRequestHeaders().getFirst("Host") + "/token");
            } else if (path.startsWith("/computeMetadata/v1/instance/service-accounts/default/")) {
                if (!"Google".equals(x.getRequestHeaders().getFirst("Metadata-Flavor"))) {
                    send(x, 403, "text/html", "Missing Metadata-Flavor:Google header.");
                } else if (path.endsWith("/token")) {
                    send(x, 200, "application/json", tokenJson());
                } else if (path.endsWith("/email")) {
                    send(x, 200, "application/text", clientEmail);
                } else {
                    send(x, 404, "text/plain", "Not Found");
                }
            } else if (path.startsWith("/api/")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    send(x, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Request had invalid authentication credentials.\",\"status\":\"UNAUTHENTICATED\"}}");
                } else {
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

    static void token(HttpExchange x, Map<String, String> p, String tokenUrl) throws Exception {
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(p.get("grant_type"))) {
            error(x, "unsupported_grant_type", "Invalid grant_type: " + p.get("grant_type"));
            return;
        }
        String[] parts = p.getOrDefault("assertion", "").split("\\.");
        if (parts.length != 3) {
            error(x, "invalid_request", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe");
            return;
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(publicKey);
        s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!s.verify(Base64.getUrlDecoder().decode(parts[2]))) {
            error(x, "invalid_grant", "Invalid JWT Signature.");
            return;
        }
        // Only iss, aud and scope are read from the claims here; Google also refuses assertions
        // whose exp or iat are missing or out of range.
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        if (!clientEmail.equals(str(claims, "iss"))) {
            error(x, "invalid_grant", "Invalid JWT: the issuer is not the service account.");
        } else if (!tokenUrl.equals(str(claims, "aud"))) {
            error(x, "invalid_grant", "Invalid JWT: the audience must be " + tokenUrl + ".");
        } else if (str(claims, "scope") == null) {
            // Any scope value passes as long as one is present, while Google refuses scopes it
            // does not recognize.
            error(x, "invalid_scope", "Invalid OAuth scope or ID token audience provided.");
        } else {
            send(x, 200, "application/json", tokenJson());
        }
    }

    static String tokenJson() {
        String token = "ya29.stub-" + UUID.randomUUID();
        tokens.add(token);
        // Google access tokens lapse after expires_in seconds, but this stub keeps every token in
        // tokens and accepts it until the process stops.
        return "{\"access_token\":\"" + token + "\",\"expires_in\":3599,\"token_type\":\"Bearer\"}";
    }

    static void error(HttpExchange x, String error, String description) throws IOException {
        send(x, 400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    static String str(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
    }

    static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
