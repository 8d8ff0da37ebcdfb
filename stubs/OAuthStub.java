// OAuthStub: a stand-in OAuth 2.0 / OpenID Connect server and protected API on 127.0.0.1, for
// runs and tests of the driver's authentication. It plays:
//   GET  /authorize                      the authorization endpoint: approves at once and redirects
//                                        to redirect_uri with code and state (PKCE S256/plain kept)
//   POST /token                          the token endpoint: client_credentials, password,
//                                        authorization_code (with PKCE), refresh_token and
//                                        urn:ietf:params:oauth:grant-type:jwt-bearer (RS256)
//   GET  /.well-known/openid-configuration and /realms/{realm}/.well-known/openid-configuration
//                                        OIDC discovery (a Keycloak-style realm URL works too)
//   GET  /realms/{realm}/protocol/openid-connect/auth|token   the same endpoints under a realm
//   GET  /api/people                     a protected JSON endpoint (Bearer token)
//   GET  /basic/people, /digest/people   the same JSON behind HTTP Basic and Digest challenges
// Run: java stubs/OAuthStub.java [--port N] [--client-id ID] [--client-secret S] [--user U]
//        [--password P] [--expires-in SECONDS] [--jwt-public-key FILE.pem]
// Defaults: a free port, client stub-client/stub-secret, user alice/wonderland, tokens for 3600 s.
// The line "OAuthStub listening on http://127.0.0.1:PORT" tells the port. Scope "short" gives a
// token that lasts 2 seconds, to see expiry and refresh. Point the driver at it with
// OAuthAuthorizationURL=http://127.0.0.1:PORT/authorize, OAuthAccessTokenURL=.../token,
// URI=.../api/people (or KeycloakRealmURL=http://127.0.0.1:PORT/realms/test).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthStub {
    static String clientId = "stub-client";
    static String clientSecret = "stub-secret";
    static String user = "alice";
    static String password = "wonderland";
    static int expiresIn = 3600;
    static PublicKey jwtKey;
    static String base;

    static final SecureRandom RANDOM = new SecureRandom();
    /** code -> [client_id, redirect_uri, challenge, method, scope] */
    static final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> expiry (ms) */
    static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    /** refresh token -> scope */
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    static final Map<String, Boolean> nonces = new ConcurrentHashMap<>();

    static final String PEOPLE = "[{\"id\":1,\"name\":\"Ada\",\"city\":\"London\"},{\"id\":2,\"name\":\"Grace\",\"city\":\"New York\"}]";

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--client-id": clientId = args[i + 1]; break;
                case "--client-secret": clientSecret = args[i + 1]; break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--expires-in": expiresIn = Integer.parseInt(args[i + 1]); break;
                case "--jwt-public-key": jwtKey = readPublicKey(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", OAuthStub::handle);
        server.start();
        System.out.println("OAuthStub listening on " + base);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String realm = "";
            Matcher m = Pattern.compile("^/realms/([^/]+)(/.*)$").matcher(path);
            if (m.matches()) {
                realm = "/realms/" + m.group(1);
                path = m.group(2).replace("/protocol/openid-connect/auth", "/authorize").replace("/protocol/openid-connect/token", "/token");
            }
            switch (path) {
                case "/.well-known/openid-configuration": discovery(ex, realm); break;
                case "/authorize": authorize(ex); break;
                case "/token": token(ex); break;
                case "/api/people": bearer(ex); break;
                case "/basic/people": basic(ex); break;
                case "/digest/people": digest(ex); break;
                default: send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", "{\"error\":\"server_error\",\"error_description\":\"" + e + "\"}");
        }
    }

    static void discovery(HttpExchange ex, String realm) throws IOException {
        String issuer = base + realm;
        String auth = realm.isEmpty() ? base + "/authorize" : issuer + "/protocol/openid-connect/auth";
        String token = realm.isEmpty() ? base + "/token" : issuer + "/protocol/openid-connect/token";
        // The discovery document lacks jwks_uri, subject_types_supported and
        // id_token_signing_alg_values_supported, which OpenID Connect discovery requires of a real
        // provider.
        send(ex, 200, "application/json", "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + auth
            + "\",\"token_endpoint\":\"" + token + "\",\"response_types_supported\":[\"code\"],"
            + "\"grant_types_supported\":[\"authorization_code\",\"refresh_token\",\"client_credentials\",\"password\"],"
            + "\"code_challenge_methods_supported\":[\"S256\",\"plain\"]}");
    }

    static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            send(ex, 400, "text/plain", "redirect_uri is required");
            return;
        }
        String state = q.get("state");
        String sep = redirect.contains("?") ? "&" : "?";
        String location;
        // An unknown client_id or response_type is reported by redirecting to redirect_uri with an
        // error, whereas an OAuth 2.0 server must not redirect for an unknown client. redirect_uri
        // is also taken as given, with no registered value to match.
        if (!clientId.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
            location = redirect + sep + "error=unauthorized_client&error_description=" + enc("Unknown client or response type");
        } else {
            String code = random();
            // No issue time is stored with a code, so it stays valid until it is used, unlike a
            // real server, whose codes expire within minutes.
            codes.put(code, new String[] { q.get("client_id"), redirect, q.get("code_challenge"),
                q.getOrDefault("code_challenge_method", "plain"), q.getOrDefault("scope", "") });
            location = redirect + sep + "code=" + enc(code);
        }
        if (state != null) {
            location += "&state=" + enc(state);
        }
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    static void token(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 405, "invalid_request", "POST only");
            return;
        }
        Map<String, String> f = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String id = f.get("client_id");
        String secret = f.get("client_secret");
        String authz = ex.getRequestHeaders().getFirst("Authorization");
        if (authz != null && authz.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authz.substring(6)), StandardCharsets.UTF_8);
            int c = pair.indexOf(':');
            id = URLDecoder.decode(pair.substring(0, c), StandardCharsets.UTF_8);
            secret = URLDecoder.decode(pair.substring(c + 1), StandardCharsets.UTF_8);
        }
        String grant = String.valueOf(f.get("grant_type"));
        String scope = f.getOrDefault("scope", "");
        switch (grant) {
            case "client_credentials":
                if (!clientId.equals(id) || !clientSecret.equals(secret)) {
                    error(ex, 401, "invalid_client", "Client authentication failed");
                    return;
                }
                issue(ex, scope, false);
                return;
            case "password":
                if (!clientId.equals(id) || !clientSecret.equals(secret)) {
                    error(ex, 401, "invalid_client", "Client authentication failed");
                    return;
                }
                if (!user.equals(f.get("username")) || !password.equals(f.get("password"))) {
                    error(ex, 400, "invalid_grant", "Wrong user name or password");
                    return;
                }
                issue(ex, scope, true);
                return;
            case "authorization_code": {
                String[] c = codes.remove(String.valueOf(f.get("code")));
                if (c == null) {
                    error(ex, 400, "invalid_grant", "Unknown or used code");
                    return;
                }
                if (!c[0].equals(id) || (secret != null && !clientSecret.equals(secret))) {
                    error(ex, 401, "invalid_client", "Client authentication failed");
                    return;
                }
                if (f.containsKey("redirect_uri") && !c[1].equals(f.get("redirect_uri"))) {
                    error(ex, 400, "invalid_grant", "redirect_uri does not match");
                    return;
                }
                if (c[2] != null) {
                    String verifier = f.get("code_verifier");
                    if (verifier == null) {
                        error(ex, 400, "invalid_grant", "code_verifier is required");
                        return;
                    }
                    String expected = "S256".equals(c[3]) ? b64url(sha256(verifier)) : verifier;
                    if (!expected.equals(c[2])) {
                        error(ex, 400, "invalid_grant", "PKCE verification failed");
                        return;
                    }
                } else if (secret == null) {
                    error(ex, 401, "invalid_client", "A client secret or PKCE is required");
                    return;
                }
                issue(ex, c[4], true);
                return;
            }
            case "refresh_token": {
                String old = f.get("refresh_token");
                String s = old == null ? null : refreshTokens.remove(old);
                if (s == null) {
                    error(ex, 400, "invalid_grant", "Unknown refresh token");
                    return;
                }
                if (!clientId.equals(id) || (secret != null && !clientSecret.equals(secret))) {
                    error(ex, 401, "invalid_client", "Client authentication failed");
                    return;
                }
                issue(ex, s, true);
                return;
            }
            case "urn:ietf:params:oauth:grant-type:jwt-bearer": {
                String problem = checkJwt(f.get("assertion"));
                if (problem != null) {
                    error(ex, 400, "invalid_grant", problem);
                    return;
                }
                issue(ex, scope, false);
                return;
            }
            default:
                error(ex, 400, "unsupported_grant_type", "Unsupported grant_type " + grant);
        }
    }

    /** Checks an RS256 JWT: signature with the configured key, iss, aud (this token URL) and exp. */
    static String checkJwt(String jwt) {
        if (jwtKey == null) {
            return "The stub was started without --jwt-public-key";
        }
        if (jwt == null || jwt.split("\\.").length != 3) {
            return "assertion is not a JWT";
        }
        String[] parts = jwt.split("\\.");
        try {
            String header = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            if (!header.replace(" ", "").contains("\"alg\":\"RS256\"")) {
                return "alg must be RS256";
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(jwtKey);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return "Bad JWT signature";
            }
            String iss = claim(claims, "iss");
            String aud = claim(claims, "aud");
            String exp = claim(claims, "exp");
            if (iss == null || iss.isEmpty()) {
                return "iss is required";
            }
            // A missing aud passes here, and sub is never read, though the JWT bearer grant
            // requires both claims; the grant also skips client authentication.
            if (aud != null && !aud.equals(base + "/token") && !aud.endsWith("/protocol/openid-connect/token")) {
                return "aud must be the token URL";
            }
            if (exp == null || Long.parseLong(exp) * 1000 < System.currentTimeMillis()) {
                return "The JWT has expired";
            }
            return null;
        } catch (Exception e) {
            return "Bad JWT: " + e.getMessage();
        }
    }

    static String claim(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?[0-9]+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    static void issue(HttpExchange ex, String scope, boolean withRefresh) throws IOException {
        int life = "short".equals(scope) ? 2 : expiresIn;
        String access = random();
        accessTokens.put(access, System.currentTimeMillis() + life * 1000L);
        StringBuilder json = new StringBuilder("{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":" + life);
        if (withRefresh) {
            String refresh = random();
            refreshTokens.put(refresh, scope == null ? "" : scope);
            json.append(",\"refresh_token\":\"").append(refresh).append('"');
        }
        if (scope != null && !scope.isEmpty()) {
            json.append(",\"scope\":\"").append(scope).append('"');
        }
        // The id_token is unsigned (alg none, empty signature part) and is added to every token
        // response, client_credentials and jwt-bearer included, unlike an OpenID Connect provider,
        // which signs it and returns it only for a user sign-in with the openid scope.
        json.append(",\"id_token\":\"").append(b64url("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))).append('.')
            .append(b64url(("{\"iss\":\"" + base + "\",\"sub\":\"" + user + "\"}").getBytes(StandardCharsets.UTF_8))).append(".\"");
        json.append('}');
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, 200, "application/json", json.toString());
    }

    static void bearer(HttpExchange ex) throws IOException {
        String authz = ex.getRequestHeaders().getFirst("Authorization");
        String token = authz != null && authz.startsWith("Bearer ") ? authz.substring(7).trim() : null;
        Long expiry = token == null ? null : accessTokens.get(token);
        if (expiry == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stub\"");
            error(ex, 401, "invalid_token", "A valid access token is required");
        } else if (expiry < System.currentTimeMillis()) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stub\", error=\"invalid_token\", error_description=\"The access token expired\"");
            error(ex, 401, "invalid_token", "The access token expired");
        } else {
            send(ex, 200, "application/json", PEOPLE);
        }
    }

    static void basic(HttpExchange ex) throws IOException {
        String authz = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(authz)) {
            send(ex, 200, "application/json", PEOPLE);
        } else {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
            send(ex, 401, "text/plain", "Unauthorized");
        }
    }

    /** RFC 7616 Digest with MD5 and qop=auth; a nonce serves one request count sequence. */
    static void digest(HttpExchange ex) throws IOException {
        String authz = ex.getRequestHeaders().getFirst("Authorization");
        if (authz != null && authz.startsWith("Digest ")) {
            Map<String, String> p = new LinkedHashMap<>();
            Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(authz.substring(7));
            while (m.find()) {
                p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
            }
            String nonce = p.get("nonce");
            if (nonce != null && nonces.containsKey(nonce) && user.equals(p.get("username"))) {
                String ha1 = md5(user + ":stub:" + password);
                String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
                String expected = "auth".equals(p.get("qop"))
                    ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + ha2);
                if (expected.equals(p.get("response"))) {
                    send(ex, 200, "application/json", PEOPLE);
                    return;
                }
            }
        }
        String nonce = random();
        nonces.put(nonce, Boolean.TRUE);
        ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"stub\", qop=\"auth\", nonce=\"" + nonce
            + "\", opaque=\"" + random() + "\", algorithm=MD5");
        send(ex, 401, "text/plain", "Unauthorized");
    }

    static void error(HttpExchange ex, int status, String error, String description) throws IOException {
        send(ex, status, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    static Map<String, String> parse(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null) {
            return out;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static PublicKey readPublicKey(String file) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    static String random() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return b64url(b);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
