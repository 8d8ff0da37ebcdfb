/*
 * Checks the driver's OAuth handling end to end. Most tests start a Stub from the OAuthStub name,
 * build a jdbc:rest URL with url(), and then either read the expected names through people() or
 * call the OAuth procedures through exec(). A token returned by GetOAuthAccessToken is put into a
 * fresh URL as OAuthAccessToken with InitiateOAuth=OFF, which shows the token alone opens the
 * rows. The grants covered are client credentials, password, JWT bearer, PKCE authorization code
 * and refresh, plus a refresh run by a script and the logged URL of the code flow. One test
 * replaces the Stub with an in-process HttpServer that checks OAuth 1.0 signatures.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OAuth 2.0 grants against the OAuth stand-in: the connection gets (and refreshes) its token
 * itself, or the OAuth procedures give one.
 */
class OAuthTest {
  /**
   * The rows every successful read must return, already in the ORDER BY name order that people()
   * requests.
   */
  static final List<String> PEOPLE = List.of("Ada", "Grace");

  /**
   * Points the data, authorize and token endpoints all at the same Stub base URL. The more
   * argument is appended last after a semicolon, so callers pass extra properties with no leading
   * separator; for example, more = "AuthScheme=OAuthClient" ends the URL with
   * "/token;AuthScheme=OAuthClient".
   */
  static String url(Stub s, String more) {
    return "jdbc:rest:Format=JSON;XPath=$;URI=" + s.url + "/api/people;OAuthClientId=stub-client;OAuthClientSecret=stub-secret"
        + ";OAuthAuthorizationURL=" + s.url + "/authorize;OAuthAccessTokenURL=" + s.url + "/token;" + more;
  }

  /**
   * Opens a new connection for each read and closes it before returning. Any SQLException from
   * connecting or querying, such as a refused grant or a 401, reaches the caller, and the failure
   * tests rely on this.
   */
  static List<String> people(String url) throws SQLException {
    try (Connection c = DriverManager.getConnection(url)) {
      return JsonSourceTest.rows(c, "SELECT name FROM JSONData ORDER BY name");
    }
  }

  /** The first row of a procedure's result, column name to value. */
  static Map<String, String> exec(String url, String sql) throws SQLException {
    // Keyed by column name, so if two columns share a name only the last value is kept. Only the
    // first row is read; any later rows are ignored.
    Map<String, String> out = new HashMap<>();
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      // Fails the test, with the SQL as the message, when the procedure yields no row, rather than
      // reading values before the first row.
      assertTrue(rs.next(), sql);
      // JDBC columns are 1-based, so i runs from 1 up to and including the count.
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        out.put(rs.getMetaData().getColumnName(i), rs.getString(i));
      }
    }
    return out;
  }

  /**
   * Wraps DER bytes as PEM text: MIME base64 in 64-character lines separated by newlines, between
   * BEGIN and END lines of the given kind. The kind is "PRIVATE KEY" for the PKCS#8 private
   * encoding or "PUBLIC KEY" for the public one. RemoteFilesTest reuses it for its SSH key file.
   */
  static String pem(String kind, byte[] der) {
    return "-----BEGIN " + kind + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + kind + "-----\n";
  }

  @Test
  void clientCredentialsAndPasswordGrantsGetATokenForTheRows() throws Exception {
    try (Stub s = new Stub("OAuthStub")) {
      // With AuthScheme=OAuthClient and GETANDREFRESH, the connection gets a token by itself from
      // the client id and secret in url() before reading the rows.
      assertEquals(PEOPLE, people(url(s, "InitiateOAuth=GETANDREFRESH;AuthScheme=OAuthClient")));
      assertEquals(PEOPLE, people(url(s, "InitiateOAuth=GETANDREFRESH;AuthScheme=OAuthPassword;User=alice;Password=wonderland")));
      // A wrong password must surface as an SQLException whose message carries the token
      // endpoint's invalid_grant error code.
      SQLException e = assertThrows(SQLException.class,
          () -> people(url(s, "InitiateOAuth=GETANDREFRESH;AuthScheme=OAuthPassword;User=alice;Password=wrong")));
      assertTrue(e.getMessage().contains("invalid_grant"), e.getMessage());
    }
  }

  @Test
  void aJwtSignedWithTheClientsKeyGetsAToken(@TempDir Path dir) throws Exception {
    // A fresh 2048-bit RSA pair for each run. The private half goes to the driver as a PKCS#8 PEM
    // file; the public half is handed to the Stub through --jwt-public-key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    Path key = Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
    Path pub = Files.writeString(dir.resolve("pub.pem"), pem("PUBLIC KEY", pair.getPublic().getEncoded()));
    try (Stub s = new Stub("OAuthStub", "--jwt-public-key", pub.toString())) {
      // These JWT properties are shared by both reads below: first the procedure returns a token,
      // then the connection fetches its own token with the same key.
      String jwt = "AuthScheme=OAuthJWT;OAuthJWTCertType=PEMKEY_FILE;OAuthJWTCert=" + key
          + ";OAuthJWTCertSubject=*;OAuthJWTIssuer=stub-client;OAuthJWTAudience=" + s.url + "/token";
      // GetOAuthAccessToken returns the token in a column named OAuthAccessToken. The next line
      // then connects with InitiateOAuth=OFF, so that read depends only on this token.
      String token = exec(url(s, jwt), "EXEC GetOAuthAccessToken").get("OAuthAccessToken");
      assertEquals(PEOPLE, people(url(s, "AuthScheme=OAuth;InitiateOAuth=OFF;OAuthAccessToken=" + token)));
      // the connection gets its own token with the same key
      assertEquals(PEOPLE, people(url(s, jwt + ";InitiateOAuth=GETANDREFRESH")));
    }
  }

  @Test
  void theAuthorizationUrlCarriesStateAndPkceChallengeAndItsCodeGetsAToken() throws Exception {
    try (Stub s = new Stub("OAuthStub")) {
      // InitiateOAuth=OFF stops the connection from starting the flow itself. Nothing listens on
      // the callback port, because the redirect is read from the Location header instead of being
      // followed.
      String pkce = url(s, "AuthScheme=OAuthPKCE;InitiateOAuth=OFF;CallbackURL=http://localhost:33333/cb");
      // The procedure returns both the authorization URL and the PKCEVerifier it generated. The
      // test recomputes the challenge from that verifier to check that the URL carries it.
      Map<String, String> auth = exec(pkce, "EXEC GetOAuthAuthorizationURL State='s1'");
      String verifier = auth.get("PKCEVerifier");
      // The S256 challenge is base64url, without padding, of the SHA-256 digest of the verifier's
      // ASCII bytes.
      String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
      String authUrl = auth.get("URL");
      assertTrue(authUrl.startsWith(s.url + "/authorize?"), authUrl);
      // The leading '&' checks that state appears as a later query parameter, after others in the
      // query.
      assertTrue(authUrl.contains("&state=s1"), authUrl);
      assertTrue(authUrl.contains("&code_challenge=" + challenge + "&code_challenge_method=S256"), authUrl);

      // the user approves: the server sends the browser to the callback with the code
      HttpResponse<Void> approval = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authUrl)).build(),
          HttpResponse.BodyHandlers.discarding());
      // HttpClient.newHttpClient() does not follow redirects, so the approval's Location header is
      // read directly. orElseThrow fails the test if the server sent no Location.
      String callback = approval.headers().firstValue("Location").orElseThrow();
      // Extracts the value of the code parameter; for example, a callback ending
      // "?code=abc&state=s1" gives "abc". If there is no code parameter the regex does not match,
      // and the whole callback string is kept.
      String code = callback.replaceAll(".*[?&]code=([^&]*).*", "$1");
      // The authorization code is passed as Verifier and the earlier PKCEVerifier is passed back,
      // because exec opens a new connection that holds neither.
      Map<String, String> token = exec(pkce, "EXEC GetOAuthAccessToken Verifier='" + code + "', PKCEVerifier='" + verifier + "'");
      assertEquals(PEOPLE, people(url(s, "AuthScheme=OAuth;InitiateOAuth=OFF;OAuthAccessToken=" + token.get("OAuthAccessToken"))));
    }
  }

  @Test
  void anExpiredTokenIsRefreshed() throws Exception {
    try (Stub s = new Stub("OAuthStub")) {
      // The trailing semicolon lets the calls below append further properties directly.
      String password = url(s, "AuthScheme=OAuthPassword;User=alice;Password=wonderland;");
      // scope "short": the token lasts two seconds
      Map<String, String> token = exec(password + "InitiateOAuth=OFF", "EXEC GetOAuthAccessToken Scope='short'");
      // Sleeps 2.5 s, half a second past the two-second lifetime, so the token has expired by the
      // time the next request is sent.
      Thread.sleep(2500);
      String expired = "OAuthAccessToken=" + token.get("OAuthAccessToken") + ";OAuthRefreshToken=" + token.get("OAuthRefreshToken");
      // With InitiateOAuth=OFF the expired token is sent as it is, and the data request fails with
      // 401 in the message even though a refresh token is present.
      SQLException e = assertThrows(SQLException.class, () -> people(password + "InitiateOAuth=OFF;" + expired));
      assertTrue(e.getMessage().contains("401"), e.getMessage());
      // The same expired pair succeeds with InitiateOAuth=REFRESH, so the refresh token obtained a
      // usable access token.
      assertEquals(PEOPLE, people(password + "InitiateOAuth=REFRESH;" + expired));
    }
  }

  @Test
  void anOAuth10ConnectionIsSignedWhateverInitiateOAuthSays() throws Exception {
    // an OAuth 1.0 API: rows only for a request signed with the access token
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Answers 200 with the two-row JSON array only when the Authorization header starts with
    // "OAuth ", names oauth_token="tok" and has an oauth_signature. Any other request gets 401
    // with an empty object.
    server.createContext("/people", ex -> {
      // String.valueOf turns a missing header into the text "null", so the checks below simply
      // fail instead of throwing a NullPointerException.
      String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
      boolean signed = auth.startsWith("OAuth ") && auth.contains("oauth_token=\"tok\"") && auth.contains("oauth_signature=");
      byte[] body = (signed ? "[{\"name\":\"Ada\"},{\"name\":\"Grace\"}]" : "{}").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(signed ? 200 : 401, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      // Port 0 let the OS pick a free port, and the URL reads the real port back. InitiateOAuth=
      // is left without a value so the loop can append each one.
      String url = "jdbc:rest:Format=JSON;XPath=$;URI=http://127.0.0.1:" + server.getAddress().getPort() + "/people;AuthScheme=OAuth;OAuthVersion=1.0"
          + ";OAuthClientId=key;OAuthClientSecret=secret;OAuthAccessToken=tok;OAuthAccessTokenSecret=toksecret;InitiateOAuth=";
      // Each of the three InitiateOAuth values must read the rows, so every one must send a signed
      // request using the given token and secret.
      for (String initiate : new String[] {"OFF", "REFRESH", "GETANDREFRESH"}) {
        assertEquals(PEOPLE, people(url + initiate), initiate);
      }
    } finally {
      // stop(0) shuts the server down at once, without waiting for open exchanges to finish.
      server.stop(0);
    }
  }

  @Test
  void theCodeFlowWritesItsAuthorizationUrlToTheLogfile(@TempDir Path dir) throws Exception {
    System.setProperty("java.awt.headless", "true"); // no desktop browser: the URL is only logged
    Path log = dir.resolve("log.txt");
    try (Stub s = new Stub("OAuthStub")) {
      String url = url(s, "AuthScheme=OAuth;InitiateOAuth=GETANDREFRESH;CallbackURL=http://127.0.0.1/cb;Logfile=" + log);
      // The read runs on another thread because people(url) does not return until the
      // authorization below completes. SQLException is wrapped as unchecked, and rows.get reports
      // it as a failure.
      CompletableFuture<List<String>> rows = CompletableFuture.supplyAsync(() -> {
        try {
          return people(url);
        } catch (SQLException e) {
          throw new CompletionException(e);
        }
      });
      String prompt = "Open this URL in a browser to authorize the application: ";
      String authUrl = null;
      // Polls the log every 200 ms, at most 50 times (about 10 s), and takes the text after the
      // prompt on the first matching line. The file may not exist yet when polling starts.
      for (int i = 0; i < 50 && authUrl == null; i++) {
        Thread.sleep(200);
        authUrl = !Files.exists(log) ? null : Files.readAllLines(log).stream().filter(l -> l.contains(prompt))
            .map(l -> l.substring(l.indexOf(prompt) + prompt.length()).trim()).findFirst().orElse(null);
      }
      assertNotNull(authUrl, "the Logfile names the authorization URL");
      // the user opens it elsewhere: the server approves and sends the browser on to the callback
      HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
          .send(HttpRequest.newBuilder(URI.create(authUrl)).build(), HttpResponse.BodyHandlers.discarding());
      // Waits up to 30 s for the background read, which can finish only after the callback has
      // delivered the code.
      assertEquals(PEOPLE, rows.get(30, TimeUnit.SECONDS));
    }
  }

  @Test
  void aScriptsRefreshOAuthGetsANewToken(@TempDir Path location) throws Exception {
    try (Stub s = new Stub("OAuthStub")) {
      // Writes a one-operation script into the Location folder. It takes an input Token, sets the
      // token URL and client credentials, calls utiladoRefreshOAuth and pushes its output; EXEC
      // refresh then returns that output as a row.
      Files.writeString(location.resolve("refresh.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">"
          + "<api:info title=\"refresh\"><input name=\"Token\" /><output name=\"OAuthAccessToken\" /></api:info>"
          + "<api:set attr=\"access_token_url\" value=\"" + s.url + "/token\" /><api:set attr=\"refresh_token\" value=\"[_input.Token]\" />"
          + "<api:set attr=\"client_id\" value=\"stub-client\" /><api:set attr=\"client_secret\" value=\"stub-secret\" />"
          + "<api:call op=\"utiladoRefreshOAuth\"><api:push /></api:call></api:script>");
      String password = url(s, "AuthScheme=OAuthPassword;User=alice;Password=wonderland;InitiateOAuth=OFF;Location=" + location);
      // Runs the password grant through the procedure and keeps only its refresh token.
      String refresh = exec(password, "EXEC GetOAuthAccessToken").get("OAuthRefreshToken");
      // Calls the script by its file name, refresh, with the refresh token as its Token input. The
      // OAuthAccessToken it returns is then shown to open the rows on its own.
      String token = exec(password, "EXEC refresh Token='" + refresh + "'").get("OAuthAccessToken");
      assertEquals(PEOPLE, people(url(s, "AuthScheme=OAuth;InitiateOAuth=OFF;OAuthAccessToken=" + token)));
    }
  }
}
