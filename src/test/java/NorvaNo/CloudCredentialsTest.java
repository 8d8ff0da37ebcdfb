package NorvaNo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AWS, Azure AD, Google and SharePoint credentials of a JSON source, each against the stand-in of
 * its hosts: the API of each stand-in answers only requests with credentials it knows.
 */
class CloudCredentialsTest {
  static final List<String> PEOPLE = List.of("Ann", "Bob");

  /** The rows of {stand-in}/api/people read with the given properties. */
  static List<String> people(Stub s, String properties) throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:rest:novalidation:Format=JSON;XPath=$;URI=" + s.url + "/api/people;" + properties)) {
      return JsonSourceTest.rows(c, "SELECT name FROM JSONData ORDER BY name");
    }
  }

  static String refusal(Stub s, String properties) {
    return assertThrows(SQLException.class, () -> people(s, properties)).getMessage();
  }

  @Test
  void awsKeysOfACredentialsFileProfileSignTheRequest(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("credentials"), "[default]\naws_access_key_id = AKIDSTUBEXAMPLE\naws_secret_access_key = wrong\n\n"
        + "[dev]\naws_access_key_id = AKIDSTUBEXAMPLE\naws_secret_access_key = stubSecretKeyEXAMPLE\n");
    try (Stub aws = new Stub("AwsStub")) {
      String profile = "AuthScheme=AwsCredentialsFile;AWSCredentialsFile=" + file + ";AWSCredentialsFileProfile=";
      assertEquals(PEOPLE, people(aws, profile + "dev"));
      assertTrue(refusal(aws, profile + "default").contains("403 Forbidden. SignatureDoesNotMatch"));
    }
  }

  @Test
  void assumeRoleGivesTemporaryKeysThatSignTheRequests() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    api.createContext("/", ex -> {
      seen.add(ex.getRequestHeaders().getFirst("Authorization") + " token=" + ex.getRequestHeaders().getFirst("X-Amz-Security-Token"));
      byte[] body = "[{\"name\":\"Ann\"}]".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    api.start();
    try (Stub sts = new Stub("AwsStub");
        Connection c = DriverManager.getConnection("jdbc:rest:novalidation:Format=JSON;XPath=$;URI=http://127.0.0.1:" + api.getAddress().getPort()
            + "/people;AuthScheme=AwsIAMRoles;AWSAccessKey=AKIDSTUBEXAMPLE;AWSSecretKey=stubSecretKeyEXAMPLE"
            + ";AWSRoleARN=arn:aws:iam::123456789012:role/reader;STSEndpointOverride=" + sts.url + "/")) {
      assertEquals(List.of("Ann"), JsonSourceTest.rows(c, "SELECT name FROM JSONData"));
    } finally {
      api.stop(0);
    }
    // signed with the session keys the stand-in's STS issued (ASIA...), not the base key
    assertFalse(seen.isEmpty());
    for (String request : seen) {
      assertTrue(request.matches("AWS4-HMAC-SHA256 Credential=ASIA\\w+/.* token=stubSessionToken\\w+"), request);
    }
  }

  @Test
  void aCognitoLoginGetsIdentityPoolKeys() throws Exception {
    try (Stub aws = new Stub("AwsStub")) {
      // no AWS keys are given: the rows come only with the keys of the identity pool
      assertEquals(PEOPLE, people(aws, "AuthScheme=AwsCognitoBasic;User=alice;Password=wonderland;AwsCognitoRegion=us-east-1"
          + ";AwsUserPoolId=us-east-1_stub;AwsUserPoolClientAppId=stubapp;AwsIdentityPoolId=us-east-1:pool;CognitoEndpointOverride=" + aws.url + "/"));
    }
  }

  @Test
  void azureServicePrincipalAndManagedIdentityGetABearerToken() throws Exception {
    try (Stub azure = new Stub("AzureStub")) {
      String principal = "AuthScheme=AzureServicePrincipal;AzureTenant=contoso;OAuthClientId=stub-client;AzureEnvironment=" + azure.url + ";OAuthClientSecret=";
      assertEquals(PEOPLE, people(azure, principal + "stub-secret"));
      assertTrue(refusal(azure, principal + "wrong").contains("invalid_client : AADSTS7000215"));
      assertEquals(PEOPLE, people(azure, "AuthScheme=AzureMSI;MetadataEndpointOverride=" + azure.url));
    }
  }

  @Test
  void aGoogleServiceAccountsJwtGetsAToken(@TempDir Path dir) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\\n-----END PRIVATE KEY-----\\n";
    Path key = Files.writeString(dir.resolve("account.json"), "{\"type\":\"service_account\",\"private_key_id\":\"k1\",\"private_key\":\""
        + pem + "\",\"client_email\":\"reader@stub.iam.gserviceaccount.com\"}");
    try (Stub google = new Stub("GoogleStub", "--key", key.toString())) {
      assertEquals(PEOPLE, people(google, "AuthScheme=OAuthJWT;OAuthJWTCertType=GOOGLEJSON;OAuthJWTCert=" + key
          + ";PrivateEndpointNameAccessTokenUrl=" + google.url + "/token;OAuthJWTAudience=" + google.url + "/token"));
    }
  }

  @Test
  void aSharePointSignInSetsTheCookie() throws Exception {
    try (Stub site = new Stub("SharePointStub")) {
      String login = "ConnectionType=SharePoint REST;User=alice@contoso.example;AzureEnvironment=" + site.url + ";Password=";
      assertEquals(PEOPLE, people(site, login + "wonderland"));
      assertTrue(refusal(site, login + "wrong").contains("AADSTS50126"));
    }
  }
}
