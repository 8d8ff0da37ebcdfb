package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV files in a folder of a storage service as tables: S3, Google Cloud Storage, Azure Files,
 * Google Drive and OneDrive, each against its stand-in, and SFTP against an in-process SSH
 * server.
 */
class RemoteFilesTest {

  /**
   * The ROOT of a stand-in: bucket (share, drive folder) "data" with the folder "dir" holding
   * a.csv, b.csv and arch.zip (c.csv). The stand-ins list two entries a page, so the listing of
   * dir spans two pages.
   */
  static Path root(Path tmp) throws IOException {
    // Layout: tmp/data/dir holds a.csv, b.csv and arch.zip.
    Path dir = Files.createDirectories(tmp.resolve("data/dir"));
    Files.writeString(dir.resolve("a.csv"), "id,name\n1,Ann\n2,Bob\n");
    Files.writeString(dir.resolve("b.csv"), "id,city\n1,Oslo\n");
    // Try-with-resources closes zip before out, so the archive is finished before the file closes.
    try (OutputStream out = Files.newOutputStream(dir.resolve("arch.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("c.csv"));
      zip.write("sku,qty\nA,2\n".getBytes(StandardCharsets.UTF_8));
    }
    // Returns tmp, not dir: the URIs below name data/dir/ from this root.
    return tmp;
  }

  static List<String> tables(Connection c) throws SQLException {
    List<String> names = new ArrayList<>();
    try (ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
      while (rs.next()) {
        names.add(rs.getString("TABLE_NAME"));
      }
    }
    // A null comparator sorts by natural order, so results do not depend on listing order.
    names.sort(null);
    return names;
  }

  /** What a user sees of data/dir/ (the URI names it) and of a missing data/nope/. */
  static void readsTheFolder(String properties) throws SQLException {
    String url = "jdbc:rest:Format=CSV;" + properties;
    try (Connection c = DriverManager.getConnection(url)) {
      // b.csv is on the second page of the listing
      assertEquals(List.of("a.csv", "b.csv"), tables(c));
      assertEquals(List.of("1|Ann", "2|Bob"), JsonSourceTest.rows(c, "SELECT id, name FROM [a.csv] ORDER BY id"));
    }
    try (Connection c = DriverManager.getConnection(url + ";IncludeSubdirectories=true")) {
      // c.csv, inside arch.zip, is listed only with IncludeSubdirectories.
      assertEquals(List.of("a.csv", "b.csv", "c.csv"), tables(c));
      assertEquals(List.of("A|2"), JsonSourceTest.rows(c, "SELECT sku, qty FROM [c.csv]"));
    }
    // Swaps the folder for one that does not exist. The error must name the path.
    try (Connection c = DriverManager.getConnection(url.replace("dir/", "nope/"))) {
      SQLException e = assertThrows(SQLException.class, () -> tables(c));
      assertTrue(e.getMessage().contains("data/nope"), e.getMessage());
    }
  }

  @Test
  void s3(@TempDir Path tmp) throws Exception {
    try (Stub s = new Stub("S3Stub", root(tmp).toString())) {
      readsTheFolder("URI=s3://data/dir/;StorageBaseURL=" + s.url);
    }
  }

  @Test
  void googleCloudStorage(@TempDir Path tmp) throws Exception {
    try (Stub s = new Stub("GcsStub", root(tmp).toString())) {
      readsTheFolder("URI=gs://data/dir/;StorageBaseURL=" + s.url + ";OAuthAccessToken=x");
    }
  }

  @Test
  void azureFiles(@TempDir Path tmp) throws Exception {
    // AzureAccessKey is given Base64-encoded.
    String key = Base64.getEncoder().encodeToString("stub-account-key".getBytes(StandardCharsets.UTF_8));
    try (Stub s = new Stub("AzureFilesStub", root(tmp).toString())) {
      readsTheFolder("URI=azurefile://data/dir/;StorageBaseURL=" + s.url + ";AzureStorageAccount=acct;AzureAccessKey=" + key);
    }
  }

  @Test
  void googleDrive(@TempDir Path tmp) throws Exception {
    try (Stub s = new Stub("DriveStub", root(tmp).toString())) {
      readsTheFolder("URI=gdrive://data/dir/;StorageBaseURL=" + s.url + "/drive/v3;OAuthAccessToken=x");
    }
  }

  @Test
  void oneDrive(@TempDir Path tmp) throws Exception {
    try (Stub s = new Stub("GraphStub", root(tmp).toString())) {
      // OneDrive takes its base URL from AzureEnvironment, with a trailing slash.
      readsTheFolder("URI=onedrive://data/dir/;AzureEnvironment=" + s.url + "/;OAuthAccessToken=x");
    }
  }

  @Test
  void sftp(@TempDir Path tmp, @TempDir Path keys) throws Exception {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 takes a free port, read back by getPort after start.
    server.setPort(0);
    // The host key is generated into keys/host.ser.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keys.resolve("host.ser")));
    // Only ann with s3cret passes by password. Only ann with the generated key passes by public
    // key.
    server.setPasswordAuthenticator((user, password, session) -> user.equals("ann") && password.equals("s3cret"));
    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
    rsa.initialize(2048);
    KeyPair pair = rsa.generateKeyPair();
    server.setPublickeyAuthenticator((user, key, session) -> user.equals("ann") && key.equals(pair.getPublic()));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root(tmp)));
    // two entries a READDIR reply, so the listing of dir spans several replies
    SftpModuleProperties.MAX_READDIR_DATA_SIZE.set(server, 128);
    server.start();
    try {
      String uri = "URI=sftp://127.0.0.1:" + server.getPort() + "/data/dir/;AuthScheme=SFTP";
      readsTheFolder(uri + ";SSHUser=ann;SSHPassword=s3cret");
      try (Connection c = DriverManager.getConnection("jdbc:rest:Format=CSV;" + uri + ";SSHUser=ann;SSHPassword=wrong")) {
        // A refused password must name the user in the error.
        assertTrue(assertThrows(SQLException.class, () -> tables(c)).getMessage().contains("refused the password of ann"));
      }
      // SSHAuthMode=Public_Key: the key of a PKCS#8 PEM file, no password
      Path pem = Files.writeString(keys.resolve("ann.pem"), OAuthTest.pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
      readsTheFolder(uri + ";SSHUser=ann;SSHAuthMode=Public_Key;SSHClientCertType=PEMKEY_FILE;SSHClientCert=" + pem);
    } finally {
      // stop(true) stops at once, without waiting for open sessions.
      server.stop(true);
    }
  }
}
