/*
 * Checks how DriverManager finds and uses RestDriver2. It covers which URL forms are accepted, and
 * what getPropertyInfo reports for the plain URL and for a product-prefixed one. It checks that
 * each prefixed name in DriverRegistry.names reads the same file as the plain URL. It also checks
 * that unknown properties are refused unless the novalidation form is used.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/**
 * The driver's start, through DriverManager as a JDBC client finds it.
 */
class RestDriverTest {
  /**
   * Matches on the trimmed name and returns null when no property matches, so a following field
   * access fails the test.
   */
  private static DriverPropertyInfo find(DriverPropertyInfo[] infos, String name) {
    return Arrays.stream(infos).filter(p -> p.name.trim().equals(name)).findFirst().orElse(null);
  }

  @Test
  void findsTheDriverForEveryUrlFormAndRefusesOthers() throws SQLException {
    // Covers lower and upper case, a config-file URL and a product-prefixed URL; each must resolve
    // to RestDriver2.
    for (String url : new String[] {"jdbc:rest:Format=JSON", "JDBC:CDATA:REST:Format=JSON",
        "jdbc:cdata:rest:config:x.conf", "restconnectionproperties3:jdbc:rest:Format=JSON"}) {
      assertTrue(DriverManager.getDriver(url) instanceof RestDriver2, url);
    }
    // A different subprotocol finds no driver, so DriverManager throws.
    assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other:x"));
    // index 0 ("jdbc") is not a product prefix
    assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:jdbc:rest:x"));
  }

  @Test
  void listsPropertiesAndUrlValuesWinOverInfo() throws SQLException {
    Driver driver = DriverManager.getDriver("jdbc:rest:");
    Properties info = new Properties();
    info.setProperty("authscheme", "Digest");
    info.setProperty("typedetectionscheme", "None");
    // info sets AuthScheme to Digest but the URL sets OAuth, and the URL value wins.
    // TypeDetectionScheme, set only in info with a lower-case key, keeps its info value.
    DriverPropertyInfo[] infos = driver.getPropertyInfo("jdbc:rest:AuthScheme=OAuth", info);

    DriverPropertyInfo auth = find(infos, "AuthScheme");
    assertEquals("OAuth", auth.value);
    assertEquals("The type of authentication to use when connecting to remote services.", auth.description);
    assertTrue(Arrays.asList(auth.choices).contains("OAuthPKCE"));
    assertEquals("None", find(infos, "TypeDetectionScheme").value);
    // A property with no fixed values reports choices as null, not as an empty array.
    assertNull(find(infos, "AccessKey").choices);
    // A property set nowhere reports its default, False here.
    assertEquals("False", find(infos, "UseConnectionPooling").value);

    // a product prefix reports its own table: name, default, description, choices, required
    DriverPropertyInfo[] table = driver.getPropertyInfo("connectionproperties2:jdbc:rest:", new Properties());
    DriverPropertyInfo format = find(table, "Format");
    assertEquals("JSON", format.value);
    assertTrue(Arrays.asList(format.choices).containsAll(Arrays.asList("XML", "JSON", "CSV")));
    assertTrue(find(table, "User").required);
  }

  @Test
  void aPrefixedUrlReadsTheFileAsThePlainOneDoes() throws SQLException {
    String properties = "jdbc:rest:Format=JSON;URI=" + JsonSourceTest.DATA.resolve("people.json");
    // Starts at 1 to skip index 0, the plain "jdbc" name, so each product prefix is tried in front
    // of the full jdbc:rest URL; the file has four rows.
    for (int i = 1; i < DriverRegistry.names.length; i++) {
      try (Connection c = DriverManager.getConnection(DriverRegistry.names[i] + ":" + properties)) {
        assertEquals(4, JsonSourceTest.rows(c, "SELECT * FROM people").size(), DriverRegistry.names[i]);
      }
    }
  }

  @Test
  void connectsRefusesUnknownNamesAndCloses() throws SQLException {
    // Connecting succeeds here without a query, and close() makes isClosed report true.
    Connection connection = DriverManager.getConnection("jdbc:rest:Format=JSON;URI=people.json");
    assertFalse(connection.isClosed());
    connection.close();
    assertTrue(connection.isClosed());

    SQLException unknown = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:rest:Format=JSON;NoSuchProperty=1"));
    // The refusal names the unknown property in lower case.
    assertTrue(unknown.getMessage().contains("nosuchproperty"), unknown.getMessage());
    Properties info = new Properties();
    // Names given through info are checked as well, even when they contain a space and an
    // underscore.
    info.setProperty("No Such_Property", "1");
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:rest:Format=JSON", info));

    // The novalidation: form accepts the same unknown property that was refused above.
    try (Connection lenient = DriverManager.getConnection("jdbc:rest:novalidation:Format=JSON;NoSuchProperty=1")) {
      assertFalse(lenient.isClosed());
    }
  }
}
