/*
 * Serves fixed bytes from a JDK HttpServer on a local port, optionally under a Content-Encoding
 * header, and reads them through a jdbc:rest URL. These tests check gzip and deflate decoding,
 * logfile contents by verbosity, and log rotation. Other tests call the LZMA encoder, RangeEncoder
 * and LzmaInputStream directly, or write and read a file through ProtectedFiles. DATA and rows
 * come from JsonSourceTest.
 */
package NorvaNo;

import static NorvaNo.JsonSourceTest.DATA;
import static NorvaNo.JsonSourceTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What happens inside every request: compressed responses, the log file, the LZMA streams and
 * protected local files.
 */
class TransportTest {
  private static HttpServer serve(String path, String encoding, byte[] body) throws IOException {
    // Port 0 lets the system pick a free port, which url() later reads back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, ex -> {
      if (encoding != null) {
        ex.getResponseHeaders().add("Content-Encoding", encoding);
      }
      // The exact body length is sent as the content length, so the client reads precisely these
      // bytes.
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return server;
  }

  private static String url(HttpServer server, String path) {
    return "jdbc:rest:Format=JSON;URI=http://127.0.0.1:" + server.getAddress().getPort() + path + ";XPath=$.people";
  }

  private static byte[] compress(byte[] data, boolean gzip) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the stream in try-with-resources finishes it and writes its trailer before
    // toByteArray runs.
    try (OutputStream z = gzip ? new GZIPOutputStream(out) : new ZlibOutputStream(out)) {
      z.write(data);
    }
    return out.toByteArray();
  }

  @Test
  void gzipAndZlibResponsesGiveTheirRowsAndABrokenOneIsAnError() throws Exception {
    byte[] people = Files.readAllBytes(DATA.resolve("people.json"));
    byte[] zlib = compress(people, false);
    // The corruption is applied to a copy, so the intact zlib array still serves the deflate case
    // in the loop.
    byte[] broken = zlib.clone();
    broken[broken.length - 1] ^= 0x01; // the Adler-32 trailer no longer matches
    // Each pair holds a Content-Encoding value and a body compressed to match it.
    for (Object[] c : new Object[][] {{"gzip", compress(people, true)}, {"deflate", zlib}}) {
      HttpServer server = serve("/people", (String) c[0], (byte[]) c[1]);
      try (Connection conn = DriverManager.getConnection(url(server, "/people"))) {
        assertEquals(List.of("Ann", "Cid"), rows(conn, "SELECT name FROM people WHERE city = 'Oslo' ORDER BY name"), (String) c[0]);
      } finally {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        server.stop(0);
      }
    }
    HttpServer server = serve("/people", "deflate", broken);
    try (Connection conn = DriverManager.getConnection(url(server, "/people"))) {
      SQLException e = assertThrows(SQLException.class, () -> rows(conn, "SELECT name FROM people"));
      // A bad checksum must surface as an SQLException that names Adler-32.
      assertTrue(e.getMessage().contains("Adler-32"), e.getMessage());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void theLogfileHoldsTheQueryAndAtVerbosityTwoTheRequest(@TempDir Path dir) throws Exception {
    HttpServer server = serve("/people", null, Files.readAllBytes(DATA.resolve("people.json")));
    try {
      // Each pass writes its own log file. At verbosity 1 only the query is expected, and at 2 the
      // GET line with the full URL as well.
      for (int verbosity = 1; verbosity <= 2; verbosity++) {
        Path log = dir.resolve("log" + verbosity + ".txt");
        try (Connection c = DriverManager.getConnection(url(server, "/people") + ";Logfile=" + log + ";Verbosity=" + verbosity)) {
          rows(c, "SELECT name FROM people WHERE id = 2");
        }
        String text = Files.readString(log);
        assertTrue(text.contains("SELECT name FROM people WHERE id = 2"), text);
        String request = "GET http://127.0.0.1:" + server.getAddress().getPort() + "/people";
        // Whether the request line appears must match verbosity >= 2 exactly, in both directions.
        assertEquals(verbosity >= 2, text.contains(request), text);
      }
    } finally {
      server.stop(0);
    }
  }

  /** One LZMA2 chunk (dictionary reset, properties lc=3 lp=0 pb=2) from the given encoder. */
  private static byte[] lzma2(byte[] data, int matchFinder) throws IOException {
    RangeEncoder rc = new RangeEncoder(1 << 16);
    // The arguments lc=3, lp=0 and pb=2 match the javadoc above; matchFinder picks which of the
    // two finders under test is used.
    LzmaEncoder encoder = LzmaEncoder.create(rc, 3, 0, 2, matchFinder, 1 << 16, 0, 64, 0, 64);
    for (int off = 0; off < data.length; ) {
      // fillWindow returns how many bytes it accepted, so the loop keeps feeding until all of the
      // data is in the window.
      off += encoder.getMatchFinder().fillWindow(data, off, data.length - off);
    }
    // setFinishing marks the input as complete, so that encodeChunk also encodes the bytes at the
    // end of the window.
    encoder.getMatchFinder().setFinishing();
    encoder.encodeChunk();
    // LZMA2 chunk headers store both sizes minus one, so u is the uncompressed count less one and
    // c the compressed count less one.
    int u = encoder.getReadCount() - 1;
    int c = rc.finish() - 1;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The control byte 0xE0 carries the chunk type with the dictionary reset, ORed with bits 16
    // and up of u. Then come the low two bytes of u and two bytes of c. The properties byte 93 is
    // (pb*5+lp)*9+lc = (2*5+0)*9+3.
    out.writeBytes(new byte[] {(byte) (0xE0 | (u >>> 16)), (byte) (u >>> 8), (byte) u, (byte) (c >>> 8), (byte) c, (byte) 93});
    rc.write(out);
    // A zero control byte ends the LZMA2 stream.
    out.write(0);
    return out.toByteArray();
  }

  @Test
  void lzmaStreamsOfBothEncodersDecodeAndACorruptedOneIsAnError() throws IOException {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 1500; i++) {
      // i*7919 % 1000 varies the numbers from line to line, while every third line repeats one
      // phrase, which gives both encoders matches to find.
      text.append("row ").append(i * 7919 % 1000).append(i % 3 == 0 ? " the same words again;" : " x").append('\n');
    }
    byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
    for (int matchFinder = 1; matchFinder <= 2; matchFinder++) {
      byte[] packed = lzma2(data, matchFinder);
      // The packed form must be under a third of the input size.
      assertTrue(packed.length < data.length / 3, "compressed: " + packed.length);
      try (InputStream in = new LzmaInputStream(new ByteArrayInputStream(packed), 1 << 16)) {
        assertArrayEquals(data, in.readAllBytes());
      }
      // Flipping bits of the middle byte changes packed in place; the next pass encodes a new
      // array.
      packed[packed.length / 2] ^= 0x55;
      // A copy that is effectively final is needed for use inside the lambda.
      byte[] corrupted = packed;
      assertThrows(IOException.class, () -> new LzmaInputStream(new ByteArrayInputStream(corrupted), 1 << 16).readAllBytes());
    }
  }

  @Test
  void anAesProtectedFileReadsBackAndNotInPublicMode(@TempDir Path dir) throws Exception {
    byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    ProtectionConfig config = new ProtectionConfig(true, key, null);
    String file = dir.resolve("secret.txt").toString();
    String secret = "token=s3cr3t; refresh=r3fr3sh ".repeat(400);
    // The length is given as secret.length(), which equals the byte count because every character
    // is ASCII.
    ProtectedFiles.writeBytes(ProtectedFiles.openOutput(config, file, 0, false), secret.getBytes(StandardCharsets.UTF_8), 0, secret.length());
    byte[] stored = Files.readAllBytes(Path.of(file));
    assertArrayEquals(ProtectedFiles.HEADER, Arrays.copyOf(stored, ProtectedFiles.HEADER.length));
    // Reading the stored bytes as ISO-8859-1 maps one byte to one char, so the plain token must
    // not appear anywhere in the file.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("s3cr3t"));
    assertEquals(secret, ProtectedFiles.readString(config, file, 0, "UTF-8"));
    // Opening the same file with mode argument 2 instead of 0 must throw.
    assertThrows(Exception.class, () -> ProtectedFiles.openInput(config, file, 2));
  }

  @Test
  void aFullLogfileGoesOnInDatedFilesAndOnlyTheCountIsKept(@TempDir Path dir) throws Exception {
    HttpServer server = serve("/people", null, Files.readAllBytes(DATA.resolve("people.json")));
    Path log = dir.resolve("logs").resolve("log.txt");
    // The schema folder is kept apart from the log folder, so only log files are listed later.
    // Verbosity 5 writes enough that 1 KB fills fast, and at most two files may remain.
    String props = ";Location=" + dir.resolve("schema") + ";Logfile=" + log + ";Verbosity=5;MaxLogFileSize=1 KB;MaxLogFileCount=2";
    try (Connection c = DriverManager.getConnection(url(server, "/people") + props)) {
      // Each query has a distinct id, so the surviving text shows which queries were dropped.
      for (int i = 0; i < 12; i++) {
        rows(c, "SELECT name FROM people WHERE id = " + i);
      }
    } finally {
      server.stop(0);
    }
    List<Path> files;
    try (var list = Files.list(log.getParent())) {
      // Sorting by name puts log.txt first, because '.' sorts before '_', and a dated file second.
      files = list.sorted().toList();
    }
    assertEquals(2, files.size(), files.toString());
    for (Path f : files) {
      assertTrue(f.getFileName().toString().matches("log(_\\d{8}_\\d{6}(_\\d{3})?)?\\.txt"), f.toString());
      // A file may exceed 1024 bytes only when it holds a single line longer than the limit.
      assertTrue(Files.size(f) <= 1024 || Files.readAllLines(f).size() == 1, f + ": " + Files.size(f));
    }
    assertTrue(files.get(1).getFileName().toString().matches("log_\\d{8}_\\d{6}(_\\d{3})?\\.txt"), files.toString());
    String kept = Files.readString(files.get(0)) + Files.readString(files.get(1));
    // The last query must survive, and the first must have gone with the older files.
    assertTrue(kept.contains("SELECT name FROM people WHERE id = 11") && !kept.contains("SELECT name FROM people WHERE id = 0"), kept);
  }
}
