package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.Test;

/**
 * HTTP authentication and proxy settings on the requests of a JSON source.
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

  @Test
  void firewallTypesSendTheRequestThroughTheFirewall() throws Exception {
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", ex -> {
      ex.sendResponseHeaders(200, 0); // a chunked body
      ex.getResponseBody().write("[{\"name\":\"Ada\"}]".getBytes(StandardCharsets.UTF_8));
      ex.close();
    });
    web.start();
    List<String> seen = new CopyOnWriteArrayList<>();
    int port = web.getAddress().getPort();
    try (ServerSocket socks = firewall(port, seen, (in, out) -> {
          in.readFully(new byte[in.readUnsignedShort() & 0xff]); // version 5, the methods
          out.write(new byte[] {5, 2}); // user name and password
          in.readByte();
          String user = new String(in.readNBytes(in.readByte())) + ":" + new String(in.readNBytes(in.readByte()));
          out.write(new byte[] {1, 0});
          in.readFully(new byte[4]);
          String host = new String(in.readNBytes(in.readByte())) + ":" + in.readUnsignedShort();
          out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
          return "SOCKS5 " + user + " " + host;
        });
        ServerSocket tunnel = firewall(port, seen, (in, out) -> {
          StringBuilder head = new StringBuilder();
          for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
            head.append((char) c);
          }
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
          return head.toString().replaceAll("\r\nHost: .*|\r\n\r\n", "").replace("\r\n", " ");
        })) {
      for (String fw : new String[] {"SOCKS5;FirewallPort=" + socks.getLocalPort(), "TUNNEL;FirewallPort=" + tunnel.getLocalPort()}) {
        try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;XPath=$;URI=http://people.example.invalid/people"
            + ";FirewallServer=127.0.0.1;FirewallUser=bob;FirewallPassword=secret;FirewallType=" + fw)) {
          assertEquals(List.of("Ada"), JsonSourceTest.rows(c, PEOPLE), fw);
        }
      }
    } finally {
      web.stop(0);
    }
    // each firewall was asked for the host and got the firewall credentials
    assertEquals(List.of("SOCKS5 bob:secret people.example.invalid:80",
        "CONNECT people.example.invalid:80 HTTP/1.1 Proxy-Authorization: Basic Ym9iOnNlY3JldA=="), seen.stream().distinct().toList());
  }

  interface Handshake {
    String run(DataInputStream in, OutputStream out) throws IOException;
  }

  /** A firewall on a free port: after the handshake it relays the connection to the target port. */
  static ServerSocket firewall(int target, List<String> seen, Handshake handshake) throws IOException {
    ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> {
            try (s; Socket t = new Socket("127.0.0.1", target)) {
              seen.add(handshake.run(new DataInputStream(s.getInputStream()), s.getOutputStream()));
              new Thread(() -> { try { t.getInputStream().transferTo(s.getOutputStream()); s.close(); } catch (IOException ignored) { } }).start();
              s.getInputStream().transferTo(t.getOutputStream());
            } catch (IOException ignored) {
              // the driver closed the connection
            }
          }).start();
        }
      } catch (IOException closed) {
        // the test is over
      }
    }).start();
    return server;
  }

  @Test
  void negotiateAnswersTheChallengeWithAKerberosTicketAndAWrongPasswordIsRefused() throws Exception {
    java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("kdc");
    String jvmConf = System.getProperty("java.security.krb5.conf");
    int kdcPort;
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      kdcPort = free.getLocalPort();
    }
    SimpleKdcServer kdc = new SimpleKdcServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    try {
      kdc.setWorkDir(dir.toFile());
      kdc.setKdcHost("127.0.0.1");
      kdc.setKdcRealm("EXAMPLE.COM");
      kdc.setKdcTcpPort(kdcPort);
      kdc.setAllowUdp(false);
      kdc.init();
      kdc.start();
      kdc.createPrincipal("alice", "wonderland");
      java.io.File keytab = dir.resolve("http.keytab").toFile();
      kdc.createAndExportPrincipals(keytab, "HTTP/127.0.0.1");
      // the KDC's init pointed the JVM at its krb5.conf: the driver must find the KDC from the connection alone
      restore(jvmConf);

      // the service logs in with its keytab and accepts the client's token
      java.util.Map<String, String> options = java.util.Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "storeKey", "true",
          "isInitiator", "false", "doNotPrompt", "true", "principal", "HTTP/127.0.0.1@EXAMPLE.COM");
      LoginContext login = new LoginContext("", new Subject(), null, new javax.security.auth.login.Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
      });
      login.login();
      List<String> clients = new CopyOnWriteArrayList<>();
      server.createContext("/", ex -> {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = "[{\"name\":\"Grace\"},{\"name\":\"Ada\"}]".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (auth == null || !auth.startsWith("Negotiate ")) {
          ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
          status = 401;
        } else {
          try {
            byte[] token = java.util.Base64.getDecoder().decode(auth.substring(10));
            clients.add(Subject.doAs(login.getSubject(), (java.security.PrivilegedExceptionAction<String>) () -> {
              GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
              context.acceptSecContext(token, 0, token.length);
              return context.isEstablished() ? context.getSrcName().toString() : null;
            }));
          } catch (Exception e) {
            status = 403;
          }
        }
        ex.sendResponseHeaders(status, status == 200 ? body.length : -1);
        if (status == 200) {
          ex.getResponseBody().write(body);
        }
        ex.close();
      });
      server.start();

      String url = "jdbc:rest:Format=JSON;XPath=$;URI=http://127.0.0.1:" + server.getAddress().getPort() + "/people;AuthScheme=Negotiate"
          + ";KerberosRealm=EXAMPLE.COM;KerberosKDC=127.0.0.1:" + kdcPort + ";User=alice;Password=";
      try (Connection c = DriverManager.getConnection(url + "wonderland")) {
        assertEquals(List.of("Ada", "Grace"), JsonSourceTest.rows(c, PEOPLE));
      }
      // each request of the query was accepted as alice
      assertEquals(List.of("alice@EXAMPLE.COM"), clients.stream().distinct().toList());
      try (Connection c = DriverManager.getConnection(url + "wrong")) {
        SQLException e = assertThrows(SQLException.class, () -> JsonSourceTest.rows(c, PEOPLE));
        assertTrue(e.getMessage().contains("Kerberos authentication of alice@EXAMPLE.COM"), e.getMessage());
      }
      assertEquals(jvmConf, System.getProperty("java.security.krb5.conf"));
    } finally {
      server.stop(0);
      kdc.stop();
      restore(jvmConf);
      try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir)) {
        files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
      }
    }
  }

  @Test
  void ntlmAnswersTheChallengeOverOneConnectionAndAWrongPasswordIsRefused() throws Exception {
    Map<Object, byte[]> challenges = new ConcurrentHashMap<>(); // by client address: NTLM signs in a connection
    byte[] info = {2, 0, 6, 0, 'D', 0, 'O', 0, 'M', 0, 0, 0, 0, 0}; // target info: the domain DOM, the end
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
      byte[] m = auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : new byte[12];
      byte[] challenge = new byte[8];
      new java.security.SecureRandom().nextBytes(challenge);
      String answer = "NTLM";
      if (m[8] == 1) { // the Type 2 challenge to the Type 1 message
        challenges.put(ex.getRemoteAddress(), challenge);
        answer += " " + Base64.getEncoder().encodeToString(ByteBuffer.allocate(48 + info.length).order(ByteOrder.LITTLE_ENDIAN).put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2)
            .putLong(0).putInt(0xa2898205).put(challenge).putLong(0).putShort((short) info.length).putShort((short) info.length).putInt(48).put(info).array());
      } else if (m[8] == 3 && ntlmV2(m, challenges.remove(ex.getRemoteAddress()), info)) {
        answer = null;
      }
      byte[] body = "[{\"name\":\"Grace\"},{\"name\":\"Ada\"}]".getBytes(StandardCharsets.UTF_8);
      if (answer != null) {
        ex.getResponseHeaders().add("WWW-Authenticate", answer);
      }
      ex.sendResponseHeaders(answer == null ? 200 : 401, answer == null ? body.length : -1);
      if (answer == null) {
        ex.getResponseBody().write(body);
      }
      ex.close();
    });
    server.start();
    String url = "jdbc:rest:Format=JSON;XPath=$;URI=http://127.0.0.1:" + server.getAddress().getPort() + "/people;AuthScheme=NTLM;User=DOM\\ann;Password=";
    try (Connection c = DriverManager.getConnection(url + "secret")) {
      assertEquals(List.of("Ada", "Grace"), JsonSourceTest.rows(c, PEOPLE));
      try (Connection w = DriverManager.getConnection(url + "wrong")) {
        assertTrue(assertThrows(SQLException.class, () -> JsonSourceTest.rows(w, PEOPLE)).getMessage().contains("401"));
      }
    } finally {
      server.stop(0);
    }
  }

  /** Whether the Type 3 message m holds the NTLMv2 response of DOM\\ann with the password secret to challenge (MS-NLMP 3.3.2). */
  private static boolean ntlmV2(byte[] m, byte[] challenge, byte[] info) {
    ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
    byte[][] f = new byte[3][]; // the NT response, domain and user
    for (int i = 0; i < 3; i++) {
      f[i] = Arrays.copyOfRange(m, b.getInt(24 + 8 * i), b.getInt(24 + 8 * i) + b.getShort(20 + 8 * i));
    }
    byte[] password = "secret".getBytes(StandardCharsets.UTF_16LE);
    byte[] ntHash = new byte[16];
    MD4Digest md4 = new MD4Digest();
    md4.update(password, 0, password.length);
    md4.doFinal(ntHash, 0);
    try {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(ntHash, "HmacMD5"));
      mac.init(new SecretKeySpec(mac.doFinal((new String(f[2], StandardCharsets.UTF_16LE).toUpperCase() + new String(f[1], StandardCharsets.UTF_16LE))
          .getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
      mac.update(challenge);
      mac.update(f[0], 16, f[0].length - 16); // the blob: time, client nonce, target info
      return new String(f[1], StandardCharsets.UTF_16LE).equals("DOM") && new String(f[2], StandardCharsets.UTF_16LE).equals("ann")
          && Arrays.equals(mac.doFinal(), Arrays.copyOf(f[0], 16)) && Arrays.equals(Arrays.copyOfRange(f[0], 44, 44 + info.length), info);
    } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  private static void restore(String krb5Conf) {
    if (krb5Conf == null) {
      System.clearProperty("java.security.krb5.conf");
    } else {
      System.setProperty("java.security.krb5.conf", krb5Conf);
    }
  }

  @Test
  void aProxyThatAsksForDigestGetsTheAnswerOfTheProxyCredentials() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", ex -> {
      String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
      Map<String, String> p = new ConcurrentHashMap<>();
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(auth == null ? "" : auth);
      while (m.find()) {
        p.put(m.group(1), m.group(2));
      }
      // RFC 7616 with MD5 and qop auth; the request line of a proxy holds the whole URL
      String uri = ex.getRequestURI().toString();
      boolean ok = auth != null && auth.startsWith("Digest ") && uri.equals(p.get("uri")) && "bob".equals(p.get("username")) && md5(md5("bob:proxy:secret")
          + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + md5("GET:" + uri)).equals(p.get("response"));
      seen.add(auth == null ? "none" : ok ? "ok" : "bad");
      byte[] body = "[{\"name\":\"Ada\"}]".getBytes(StandardCharsets.UTF_8);
      if (!ok) {
        ex.getResponseHeaders().add("Proxy-Authenticate", "Digest realm=\"proxy\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
      }
      ex.sendResponseHeaders(ok ? 200 : 407, ok ? body.length : -1);
      if (ok) {
        ex.getResponseBody().write(body);
      }
      ex.close();
    });
    proxy.start();
    try (Connection c = DriverManager.getConnection("jdbc:rest:Format=JSON;XPath=$;URI=http://people.example.invalid/people?page=1"
        + ";ProxyServer=127.0.0.1;ProxyPort=" + proxy.getAddress().getPort() + ";ProxyAuthScheme=DIGEST;ProxyUser=bob;ProxyPassword=secret")) {
      assertEquals(List.of("Ada"), JsonSourceTest.rows(c, PEOPLE));
    } finally {
      proxy.stop(0);
    }
    // no password went up front; the answer to the 407 was let through
    assertEquals(List.of("none", "ok"), seen.stream().distinct().toList());
  }

  private static String md5(String s) {
    try {
      return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
