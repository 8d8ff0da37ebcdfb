// AzureStub: a stand-in for the Azure AD (Microsoft Entra ID) hosts the driver's Azure credentials
// talk to, on 127.0.0.1:
//   POST /{tenant}/oauth2/token, /{tenant}/oauth2/v2.0/token   the token endpoint:
//        client_credentials (client secret, or a client assertion JWT signed RS256 with the
//        certificate's key and naming it by x5t), password, refresh_token, authorization_code
//        (code "stub-code"), saml1_1-bearer; refusals in Azure AD's JSON (invalid_client ...)
//   GET|POST /GetUserRealm.srf      the user realm: managed, except users @federated.example, whose
//                                   domain is federated to the ADFS this stub also plays:
//   GET  /adfs/services/trust/mex   its metadata (the WS-Trust 2005 username endpoint and action)
//   POST /adfs/services/trust/2005/usernamemixed   WS-Trust Issue: a SAML 1.1 assertion for a
//                                   user @federated.example with the stub's password
//   GET  /metadata/identity/oauth2/token   the managed identity endpoint of the instance metadata
//        service (needs the "Metadata: true" header)
//   GET  /api/people                a JSON API that needs a bearer token this stub issued
// Run: java stubs/AzureStub.java [--port N] [--client-id ID] [--client-secret S] [--user U]
//        [--password P] [--cert FILE.pem]
// Defaults: a free port, client stub-client / stub-secret, user alice@contoso.example / wonderland;
// --cert names the PEM certificate whose key signs client assertions. The line
// "AzureStub listening on http://127.0.0.1:PORT" tells the port. Point the driver at it with
// AzureEnvironment=http://127.0.0.1:PORT (the login endpoint) and
// MetadataEndpointOverride=http://127.0.0.1:PORT (managed identity).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureStub {
    static String clientId = "stub-client", clientSecret = "stub-secret";
    static String user = "alice@contoso.example", password = "wonderland";
    static X509Certificate cert;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--client-id": clientId = args[i + 1]; break;
                case "--client-secret": clientSecret = args[i + 1]; break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--cert":
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(Files.newInputStream(Paths.get(args[i + 1])));
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AzureStub::handle);
        server.start();
        System.out.println("AzureStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            java.io.InputStream in = x.getRequestBody();
            if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new java.util.zip.GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("request: " + x.getRequestMethod() + " " + path);
            Map<String, String> p = new HashMap<>();
            form(x.getRequestURI().getRawQuery(), p);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) {
                form(body, p);
            }
            if (path.matches("/[^/]+/oauth2/(v2\\.0/)?token")) {
                token(x, path, p);
            } else if (path.equals("/GetUserRealm.srf")) {
                String base = "http://" + x.getRequestHeaders().getFirst("Host");
                boolean federated = p.getOrDefault("login", "").endsWith("@federated.example");
                send(x, 200, "text/xml", "<RealmInfo Success=\"true\"><State>4</State><UserState>1</UserState><Login>" + p.getOrDefault("login", "")
                        + "</Login><NameSpaceType>" + (federated ? "Federated" : "Managed") + "</NameSpaceType><DomainName>contoso.example</DomainName>"
                        + "<IsFederatedNS>" + federated + "</IsFederatedNS><FederationBrandName>Contoso</FederationBrandName>"
                        + (federated ? "<STSAuthURL>" + base + "/adfs/services/trust/2005/usernamemixed</STSAuthURL><MEXURL>" + base
                                + "/adfs/services/trust/mex</MEXURL><CloudInstanceIssuerUri>urn:federation:MicrosoftOnline</CloudInstanceIssuerUri>" : "")
                        + "</RealmInfo>");
            } else if (path.equals("/adfs/services/trust/mex")) {
                String b = "UserNameWSTrustBinding_IWSTrustFeb2005Async";
                send(x, 200, "text/xml", "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap12=\"http://schemas.xmlsoap.org/wsdl/soap12/\">"
                        + "<wsdl:binding name=\"" + b + "\"><soap12:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/><wsdl:operation name=\"TrustFeb2005IssueAsync\">"
                        + "<soap12:operation soapAction=\"http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue\" style=\"document\"/></wsdl:operation></wsdl:binding>"
                        + "<wsdl:service name=\"SecurityTokenService\"><wsdl:port name=\"" + b + "\" binding=\"tns:" + b + "\"><soap12:address location=\"http://"
                        + x.getRequestHeaders().getFirst("Host") + "/adfs/services/trust/2005/usernamemixed\"/></wsdl:port></wsdl:service></wsdl:definitions>");
            } else if (path.equals("/adfs/services/trust/2005/usernamemixed")) {
                Matcher u = Pattern.compile("<o:Username>([^<]*)</o:Username>").matcher(body), pw = Pattern.compile("<o:Password>([^<]*)</o:Password>").matcher(body);
                if (!u.find() || !pw.find() || !u.group(1).endsWith("@federated.example") || !password.equals(pw.group(1))) {
                    send(x, 500, "application/soap+xml", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value>"
                            + "<s:Subcode><s:Value xmlns:a=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">a:FailedAuthentication</s:Value></s:Subcode></s:Code>"
                            + "<s:Reason><s:Text xml:lang=\"en-US\">ID3242: The security token could not be authenticated or authorized.</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
                    return;
                }
                send(x, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                        + "<t:RequestSecurityTokenResponse xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken>"
                        + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"stub-saml-" + UUID.randomUUID() + "\" Issuer=\"http://adfs.stub/\">"
                        + "<saml:AttributeStatement><saml:Subject><saml:NameIdentifier>" + u.group(1) + "</saml:NameIdentifier></saml:Subject></saml:AttributeStatement>"
                        + "</saml:Assertion></t:RequestedSecurityToken></t:RequestSecurityTokenResponse></s:Body></s:Envelope>");
            } else if (path.equals("/metadata/identity/oauth2/token")) {
                if (!"true".equalsIgnoreCase(x.getRequestHeaders().getFirst("Metadata"))) {
                    send(x, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"Required metadata header not specified\"}");
                } else if (p.get("resource") == null) {
                    send(x, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"Required query variable 'resource' is missing\"}");
                } else {
                    send(x, 200, "application/json", tokenJson(p.get("resource"), false));
                }
            } else if (path.startsWith("/api/")) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                    send(x, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"The access token is missing or invalid.\"}}");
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

    static void token(HttpExchange x, String path, Map<String, String> p) throws Exception {
        String grant = p.getOrDefault("grant_type", "");
        // The scope becomes the audience exactly as sent, including a ".default" suffix; Azure AD
        // v2.0 drops that suffix and names the resource instead.
        String resource = p.containsKey("scope") ? p.get("scope") : p.getOrDefault("resource", "");
        if (!clientId.equals(p.get("client_id"))) {
            error(x, 400, "unauthorized_client", "AADSTS700016: Application with identifier '" + p.get("client_id") + "' was not found in the directory.");
            return;
        }
        boolean clientOk;
        if (p.containsKey("client_assertion")) {
            String why = checkAssertion(p.get("client_assertion"), "http://" + x.getRequestHeaders().getFirst("Host") + path);
            if (why != null) {
                error(x, 401, "invalid_client", "AADSTS700027: Client assertion failed signature validation. " + why);
                return;
            }
            clientOk = true;
        } else {
            clientOk = clientSecret.equals(p.get("client_secret"));
        }
        switch (grant) {
            case "client_credentials":
                if (!clientOk) {
                    error(x, 401, "invalid_client", "AADSTS7000215: Invalid client secret provided. Ensure the secret being sent in the request is the client secret value, not the client secret ID.");
                    return;
                }
                break;
            case "password":
                if (!user.equalsIgnoreCase(p.get("username")) || !password.equals(p.get("password"))) {
                    error(x, 400, "invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.");
                    return;
                }
                break;
            case "refresh_token":
                if (!refreshTokens.contains(p.get("refresh_token"))) {
                    error(x, 400, "invalid_grant", "AADSTS70000: The provided refresh token is invalid or has expired.");
                    return;
                }
                break;
            case "authorization_code":
                // The same code is accepted any number of times and with any redirect_uri, whereas
                // Azure AD codes are single-use and bound to the redirect URI.
                if (!"stub-code".equals(p.get("code"))) {
                    error(x, 400, "invalid_grant", "AADSTS70000: The provided authorization code is invalid.");
                    return;
                }
                break;
            case "urn:ietf:params:oauth:grant-type:saml1_1-bearer": {
                // Only the stub's marker is looked for in the SAML assertion, not its signature,
                // which Azure AD verifies.
                String saml = new String(Base64.getMimeDecoder().decode(p.getOrDefault("assertion", "")), StandardCharsets.UTF_8);
                if (!saml.contains("stub-saml")) {
                    error(x, 400, "invalid_grant", "AADSTS50008: SAML token is invalid.");
                    return;
                }
                break;
            }
            default:
                error(x, 400, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grant + "'.");
                return;
        }
        send(x, 200, "application/json", tokenJson(resource, !grant.equals("client_credentials")));
    }

    /** null when the assertion is a JWT signed by the configured certificate for this client. */
    static String checkAssertion(String jwt, String tokenUrl) throws Exception {
        if (cert == null) {
            return "No certificate is configured in the stand-in (--cert).";
        }
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return "The assertion is not a JWT.";
        }
        String header = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String x5t = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
        if (!x5t.equals(str(header, "x5t"))) {
            return "The x5t of the assertion does not name the registered certificate.";
        }
        if (!clientId.equals(str(claims, "iss")) || !clientId.equals(str(claims, "sub"))) {
            return "The issuer and subject must be the client id.";
        }
        if (!tokenUrl.equals(str(claims, "aud"))) {
            return "The audience must be the token endpoint " + tokenUrl + ".";
        }
        // The assertion's alg, exp and nbf are not checked, unlike Azure AD, which refuses an
        // expired assertion.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        return s.verify(Base64.getUrlDecoder().decode(parts[2])) ? null : "The signature does not verify.";
    }

    static String tokenJson(String resource, boolean withRefresh) {
        long exp = Instant.now().getEpochSecond() + 3600;
        String claims = "{\"aud\":\"" + resource + "\",\"iss\":\"https://sts.stub.example/\",\"exp\":" + exp + ",\"oid\":\"" + UUID.randomUUID() + "\"}";
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Access tokens carry alg none and no signature; tokens from Azure AD are signed, so a
        // client that validates signatures will refuse these.
        String token = b.encodeToString("{\"typ\":\"JWT\",\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".stub";
        tokens.add(token);
        String refresh = "stub-refresh-" + UUID.randomUUID();
        if (withRefresh) {
            refreshTokens.add(refresh);
        }
        return "{\"token_type\":\"Bearer\",\"expires_in\":\"3599\",\"expires_on\":\"" + exp + "\",\"resource\":\"" + resource
                + "\",\"access_token\":\"" + token + "\"" + (withRefresh ? ",\"refresh_token\":\"" + refresh + "\"" : "") + "}";
    }

    static void error(HttpExchange x, int status, String error, String description) throws IOException {
        // error_codes is always [0] here, while Azure AD lists the AADSTS number that the
        // description names.
        send(x, status, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description.replace("\"", "'")
                + "\",\"error_codes\":[0],\"timestamp\":\"" + Instant.now() + "\",\"trace_id\":\"" + UUID.randomUUID() + "\"}");
    }

    static String str(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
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
