package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/**
 * HTTP authentication and proxy settings on the requests of a JSON source (job 18).
 */
class HttpAuthTest {
  static final String PEOPLE = "SELECT name FROM JSONData ORDER BY name";

  @Test
  void basicAndDigestReadRowsAndAWrongPasswordIsRefused() throws Exception {
    try (Stub s = new Stub("OAuthStub")) {
      for (String scheme : new String[] {"Basic", "Digest"}) {
        String url = "jdbc:rest:Format=JSON;XPath=$;URI=" + s.url + "/" + scheme.toLowerCase() + "/people;AuthScheme=" + scheme + ";User=alice;Password=";
        try (Connection c = DriverManager.getConnection(url + "wonderland")) {
          assertEquals(List.of("Ada", "Grace"), JsonSourceTest.rows(c, PEOPLE), scheme);
        }
        try (Connection c = DriverManager.getConnection(url + "wrong")) {
          SQLException e = assertThrows(SQLException.class, () -> JsonSourceTest.rows(c, PEOPLE));
          assertTrue(e.getMessage().contains("401"), e.getMessage());
        }
      }
    }
  }

  @Test
  void aProxySettingSendsTheRequestThroughTheProxy() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", ex -> {
      seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Proxy-Authorization"));
      byte[] body = "[{\"name\":\"Ada\"}]".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    proxy.start();
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;XPath=$;URI=http://people.example.invalid/people"
        + ";ProxyServer=127.0.0.1;ProxyPort=" + proxy.getAddress().getPort() + ";ProxyUser=bob;ProxyPassword=secret")) {
      assertEquals(List.of("Ada"), JsonSourceTest.rows(c, PEOPLE));
    } finally {
      proxy.stop(0);
    }
    // the proxy got the absolute address of the host it stood in for, with the proxy credentials
    assertFalse(seen.isEmpty());
    assertEquals("http://people.example.invalid/people Basic Ym9iOnNlY3JldA==", seen.get(0));
  }
}
