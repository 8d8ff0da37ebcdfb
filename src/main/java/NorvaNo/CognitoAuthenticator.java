/*
 * Obtains temporary AWS credentials by signing a user into a Cognito user pool and exchanging the
 * resulting id token at an identity pool. The constructor copies the connection settings into an
 * RSBItem, which then acts as shared state: values stored by processSrpChallenge are read back
 * later by srpLogin and computeClientProof. fetchCredentials drives the whole flow. It first
 * authenticates, either with a plain password or with the SRP challenge-response pair InitiateAuth
 * then RespondToAuthChallenge. It then calls GetId and GetCredentialsForIdentity, whose results
 * land in fields read by the getters. Each request is built by newRequest and each JSON reply is
 * parsed by newJsonPath.
 */
package NorvaNo;

import java.math.BigInteger;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Retrieves AWS credentials (AccessKeyId, SecretKey, SessionToken, expiration)
 * through an AWS Cognito user pool and identity pool.
 */
public class CognitoAuthenticator {

  /**
   * Modulus N for all SRP arithmetic; every modPow and the zero checks on A and B reduce by it,
   * and its byte form is hashed with the generator to derive k.
   */
  private static final BigInteger safePrime = new BigInteger(
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B" +
      "80DC1CD129024E088A67CC74020BBEA63B139B22514A0879" +
      "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D" +
      "6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F" +
      "406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651E" +
      "CE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8F" +
      "D24CF5F83655D23DCA3AD961C62F356208552BB9ED529077" +
      "096966D670C354E4ABC9804F1746C08CA18217C32905E462" +
      "E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06" +
      "F4C52C9DE2BCBF6955817183995497CEA956AE515D226189" +
      "8FA051015728E5A8AAAC42DAD33170D04507A33A85521ABD" +
      "F1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A" +
      "6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261" +
      "AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B181" +
      "77B200CBBE117577A615D6C770988C0BAD946E208E24FA07" +
      "4E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFF" +
      "FFFFFFFF", 16);

  /**
   * Generator g, used for A = g^a mod N, for g^x in the shared-secret formula and in the hash that
   * yields k.
   */
  private static final BigInteger generator = BigInteger.valueOf(2L);
  private final ConnectionSettings config;

  /**
   * Holds the settings plus intermediate SRP values under string keys; later getAttr calls depend
   * on the setAttr calls made here and in processSrpChallenge.
   */
  private final RSBItem connectionItem;
  /**
   * Filled by processAuthResult; within this class only idToken is read afterwards, as the login
   * value in the GetId and GetCredentialsForIdentity bodies.
   */
  private String accessToken;
  private String idToken;
  private String refreshToken;
  private String expiresIn;
  /**
   * Filled only by a successful fetchCredentials and exposed through the getters; null before
   * then.
   */
  private String accessKeyId;
  private String secretKey;
  private String sessionToken;
  private String expiration;

  public CognitoAuthenticator(ConnectionSettings config) throws RSBException {
    this.config = config;
    this.connectionItem = ItemFactory.create();

    ConfigParser.applyConfig(connectionItem, config.getConnection());

    String cognitoRegion = RegionUtils.resolve(config.get("AwsCognitoRegion"));

    connectionItem.setAttr("AwsUserPoolId", config.get("AwsUserPoolId"));
    connectionItem.setAttr("AwsUserPoolClientAppId", config.get("AwsUserPoolClientAppId"));
    connectionItem.setAttr("AwsUserPoolClientAppSecret", config.get("AwsUserPoolClientAppSecret"));
    connectionItem.setAttr("AwsIdentityPoolId", config.get("AwsIdentityPoolId"));
    connectionItem.setAttr("user", config.get("user"));
    connectionItem.setAttr("password", config.get("password"));
    connectionItem.setAttr("CognitoResolvedRegion", cognitoRegion);
    connectionItem.setAttr("authscheme", config.get("authscheme"));

    String userPoolId = connectionItem.getAttr("AwsUserPoolId");
    // A pool id such as us-east-1_00000000 splits into us-east-1 and 00000000; an id without an
    // underscore gives fewer than two pieces and is rejected below.
    String[] segments = StringUtil.split(userPoolId, true, "_");

    if (segments.length < 2) {
      throw ExceptionHelper.newException(
          new ErrorDetail.Builder()
              .message("User Pool Id must match the following format region_id, for example us-east-1_00000000")
              .code(327683).build());
    }

    // Only the second piece is kept; it is the pool name hashed into the SRP password value and
    // into the claim signature.
    connectionItem.setAttr("UserPoolIdWithoutRegion", segments[1]);
    // Produces cognito-idp.<region domain>/<full pool id>, which serves as the key of the Logins
    // map in both identity-service requests.
    connectionItem.setAttr("FormattedUserPoolId", StringUtil.format("cognito-idp.{0}/{1}", new String[] {
        RegionUtils.getDomain(cognitoRegion), userPoolId }));

    String srpClientSecret = connectionItem.getAttr("AwsUserPoolClientAppSecret");

    // SECRET_HASH is HMAC-SHA256, keyed by the client secret, over the username followed by the
    // client id, then Base64-encoded. It is computed only when a secret is configured, and both
    // request builders add it only in that case.
    if (!StringUtil.isNullOrEmpty(srpClientSecret)) {
      byte[] secretBlockSigningKey = StringUtil.getBytes(srpClientSecret, "utf-8");
      byte[] msgHash = StringUtil.getBytes(connectionItem.getAttr("user") +
          connectionItem.getAttr("AwsUserPoolClientAppId"), "utf-8");
      byte[] rawHmac = ConfigParser.hmac("HmacSHA256", secretBlockSigningKey, msgHash);
      connectionItem.setAttr("SecretHashBase64Encoded", StringUtil.toBase64(rawHmac));
    }
  }

  public void authenticate() throws RSBException {
    String password = connectionItem.getAttr("password");
    String authenticationResult = null;

    // Any authscheme other than AwsCognitoSrp (compared ignoring case) falls back to
    // USER_PASSWORD_AUTH.
    if (StringUtil.equalsIgnoreCase(connectionItem.getAttr("authscheme"), "AwsCognitoSrp")) {
      authenticationResult = srpLogin();
    } else {
      authenticationResult = initiateAuth("USER_PASSWORD_AUTH", password);
    }

    // No saved refresh token is passed, so refreshToken changes only if this response contains
    // one.
    processAuthResult(null, authenticationResult);
  }

  /**
   * Always re-authenticates first, because both following requests need a fresh idToken.
   */
  public void fetchCredentials() throws RSBException {
    authenticate();

    HttpExchange httpExchange = newRequest("AWSCognitoIdentityService.GetCredentialsForIdentity");

    // GetId is a separate request and must finish first, since its IdentityId is part of this
    // body.
    String identityId = fetchIdentityId();
    // Body shape: {"IdentityId":"<id>","Logins":{"<FormattedUserPoolId>":"<idToken>"}}.
    String postBody =
        "{" +
          "\"IdentityId\": \"" + identityId + "\"," +
          "\"Logins\":{" +
            "\"" +
              connectionItem.getAttr("FormattedUserPoolId") + "\"" +
            ":" +
            "\"" + idToken + "\"" +
          "}}";

    httpExchange.setBody(postBody);
    
    String response = new HttpExecutor().send(httpExchange);

    try {
      JsonPath jsonPath = newJsonPath(response);

      jsonPath.setXPath("/json/Credentials/AccessKeyId");
      accessKeyId = jsonPath.getValue();
      jsonPath.setXPath("/json/Credentials/SecretKey");
      secretKey = jsonPath.getValue();
      jsonPath.setXPath("/json/Credentials/SessionToken");
      sessionToken = jsonPath.getValue();
      jsonPath.setXPath("/json/Credentials/Expiration");
      expiration = jsonPath.getValue();
    } catch(RestRuntimeException e) {
      throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.DATA_SOURCE);
    }
  }

  /**
   * Reads the tokens from AuthenticationResult. If the reply has no RefreshToken, a non-empty
   * savedRefreshToken is kept instead; otherwise the field is left unchanged.
   */
  private void processAuthResult(String savedRefreshToken, String response) throws RSBException {
    try {
      JsonPath jsonPath = newJsonPath(response);

      jsonPath.setXPath("/json/AuthenticationResult/AccessToken");
      accessToken = jsonPath.getValue();
      jsonPath.setXPath("/json/AuthenticationResult/ExpiresIn");
      expiresIn = jsonPath.getValue();
      jsonPath.setXPath("/json/AuthenticationResult/IdToken");
      idToken = jsonPath.getValue();

      if (jsonPath.hasXPath("/json/AuthenticationResult/RefreshToken")) {
        jsonPath.setXPath("/json/AuthenticationResult/RefreshToken");
        refreshToken = jsonPath.getValue();
      } else if (!StringUtil.isNullOrEmpty(savedRefreshToken)) {
        refreshToken = savedRefreshToken;
      }
    } catch(RestRuntimeException e) {
      throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.DATA_SOURCE);
    }
  }

  /**
   * The second argument is the password for USER_PASSWORD_AUTH or the hex-encoded A for
   * USER_SRP_AUTH; any other flow sends neither value.
   */
  private String initiateAuth(String authFlow, String srpAorPassword) throws RSBException {
    XPathBuilder xpathBuilder = new XPathBuilder();

    xpathBuilder.addValue("/json/AuthFlow", authFlow, XmlConstants.TYPE_STRING);
    xpathBuilder.addValue("/json/AuthParameters/USERNAME", connectionItem.getAttr("user"), XmlConstants.TYPE_STRING);

    if (StringUtil.equalsIgnoreCase(authFlow, "USER_PASSWORD_AUTH")) {
      xpathBuilder.addValue("/json/AuthParameters/PASSWORD", srpAorPassword, XmlConstants.TYPE_STRING);
    } else if (StringUtil.equalsIgnoreCase(authFlow, "USER_SRP_AUTH")) {
      xpathBuilder.addValue("/json/AuthParameters/SRP_A", srpAorPassword, XmlConstants.TYPE_STRING);
    }

    if (!StringUtil.isNullOrEmpty(connectionItem.getAttr("AwsUserPoolClientAppSecret"))) {
      xpathBuilder.addValue("/json/AuthParameters/SECRET_HASH", connectionItem.getAttr("SecretHashBase64Encoded"), XmlConstants.TYPE_STRING);
    }

    xpathBuilder.addValue("/json/ClientId", connectionItem.getAttr("AwsUserPoolClientAppId"), XmlConstants.TYPE_STRING);

    HttpExchange httpExchange = newRequest("AWSCognitoIdentityProviderService.InitiateAuth");

    httpExchange.setBody(xpathBuilder.toString());
    return new HttpExecutor().send(httpExchange);
  }

  private String srpLogin() throws RSBException {
    // 128 random bytes are read as a positive number and reduced mod N to give the private value
    // a.
    BigInteger smallA = new BigInteger(1, ConfigParser.randomBytes(128)).mod(safePrime);
    BigInteger A = generator.modPow(smallA, safePrime);
    // A fails this check if it is a multiple of N.
    BigInteger ATest = A.mod(safePrime);

    if (ATest.equals(BigInteger.ZERO)) {
      throw ExceptionHelper.newException(
          new ErrorDetail.Builder()
              .message("A % N cannot be zero")
              .build());
    }

    // get challenge
    String challenge = initiateAuth("USER_SRP_AUTH", A.toString(0x10));

    // Must run before the lines below, which read SecretBlock, SRP_B, SaltHex, UserIdForSrp and
    // Username from connectionItem.
    processSrpChallenge(challenge);

    // Pattern yields the day name, month name, unpadded day, 24-hour time, the literal UTC and the
    // year. The same string is both signed and sent as TIMESTAMP, so the two must match.
    String timestamp = Clock.now().format("EEE MMM d HH:mm:ss 'UTC' yyyy");
    String secretBlock = connectionItem.getAttr("SecretBlock");
    byte[] hkdf = computeClientProof(smallA, A);

    // The signature is HMAC-SHA256 keyed by the derived key over pool name, UserIdForSrp, decoded
    // secret block and timestamp, concatenated in that order.
    byte[] secretBlockSigningKey = ConfigParser.hmac("HmacSHA256", hkdf,
        StringUtil.concat(new byte[][] {
          StringUtil.getBytes(connectionItem.getAttr("UserPoolIdWithoutRegion"), "utf-8"),
          StringUtil.getBytes(connectionItem.getAttr("UserIdForSrp"), "utf-8"),
          StringUtil.fromBase64(secretBlock),
          StringUtil.getBytes(timestamp, "utf-8")
        }));

    XPathBuilder xpathBuilder = new XPathBuilder();

    xpathBuilder.addValue("/json/ClientId", connectionItem.getAttr("AwsUserPoolClientAppId"), XmlConstants.TYPE_STRING);
    xpathBuilder.addValue("/json/ChallengeName", "PASSWORD_VERIFIER", XmlConstants.TYPE_STRING);
    xpathBuilder.addValue("/json/ChallengeResponses/PASSWORD_CLAIM_SECRET_BLOCK", secretBlock, XmlConstants.TYPE_STRING);
    xpathBuilder.addValue("/json/ChallengeResponses/PASSWORD_CLAIM_SIGNATURE",
        StringUtil.toBase64(secretBlockSigningKey), XmlConstants.TYPE_STRING);
    xpathBuilder.addValue("/json/ChallengeResponses/TIMESTAMP", timestamp, XmlConstants.TYPE_STRING);
    // USERNAME comes from the challenge reply, not from the configured user.
    xpathBuilder.addValue("/json/ChallengeResponses/USERNAME", connectionItem.getAttr("Username"), XmlConstants.TYPE_STRING);

    if (!StringUtil.isNullOrEmpty(connectionItem.getAttr("SecretHashBase64Encoded"))) {
      xpathBuilder.addValue("/json/ChallengeResponses/SECRET_HASH",
          connectionItem.getAttr("SecretHashBase64Encoded"), XmlConstants.TYPE_STRING);
    }

    HttpExchange httpExchange = newRequest("AWSCognitoIdentityProviderService.RespondToAuthChallenge");

    httpExchange.setBody(xpathBuilder.toString());
    return new HttpExecutor().send(httpExchange);
  }

  /**
   * Stores SALT, SECRET_BLOCK and SRP_B, rejects a B that is a multiple of N, and only then stores
   * USER_ID_FOR_SRP and USERNAME.
   */
  private void processSrpChallenge(String challenge) throws RSBException {
    try {
      JsonPath jsonPath = newJsonPath(challenge);

      jsonPath.setXPath("/json/ChallengeParameters/SALT");
      connectionItem.setAttr("SaltHex", jsonPath.getValue());
      jsonPath.setXPath("/json/ChallengeParameters/SECRET_BLOCK");
      connectionItem.setAttr("SecretBlock", jsonPath.getValue());
      jsonPath.setXPath("/json/ChallengeParameters/SRP_B");
      connectionItem.setAttr("SRP_B", jsonPath.getValue());

      BigInteger B = new BigInteger(connectionItem.getAttr("SRP_B"), 0x10);
      BigInteger BTest = B.mod(safePrime);

      if (BTest.equals(BigInteger.ZERO)) {
        throw ExceptionHelper.newException(
            new ErrorDetail.Builder()
                .message("SRP error, B % N cannot be zero")
                .build());
      }

      jsonPath.setXPath("/json/ChallengeParameters/USER_ID_FOR_SRP");
      connectionItem.setAttr("UserIdForSrp", jsonPath.getValue());
      jsonPath.setXPath("/json/ChallengeParameters/USERNAME");
      connectionItem.setAttr("Username", jsonPath.getValue());
    } catch(RestRuntimeException e) {
      throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.DATA_SOURCE);
    }
  }

  /**
   * Any exception, including one from the HTTP send, is rethrown as RSBException with the
   * DATA_SOURCE category.
   */
  private String fetchIdentityId() throws RSBException {
    try {
      HttpExchange httpExchange = newRequest("AWSCognitoIdentityService.GetId");
      String postBody =
          "{" +
            "\"IdentityPoolId\": \"" + connectionItem.getAttr("AwsIdentityPoolId") + "\"," +
            "\"Logins\":{" +
              "\"" + connectionItem.getAttr("FormattedUserPoolId") + "\"" + ":" +
              "\"" + idToken + "\"" +
            "}" +
          "}";

      httpExchange.setBody(postBody);

      JsonPath getIdResponse = newJsonPath(new HttpExecutor().send(httpExchange));

      getIdResponse.setXPath("/json/IdentityId");
      return getIdResponse.getValue();
    } catch(Exception e) {
      throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.DATA_SOURCE);
    }
  }

  /**
   * Computes u = H(A||B), x = H(salt||H(pool name + userId + ":" + password)), k = H(N||g) and S =
   * (B - k*g^x)^(a + u*x) mod N, then derives the key from u and S. toByteArray is big-endian
   * two's complement, so a value with its top bit set gains a leading zero byte, and the hashes
   * depend on that exact encoding.
   */
  private byte[] computeClientProof(BigInteger smallA, BigInteger ALongValue) throws RSBException {
    BigInteger B = new BigInteger(connectionItem.getAttr("SRP_B"), 0x10);
    byte[] uHash = ConfigParser.hash("SHA256", StringUtil.concat(new byte[][] {ALongValue.toByteArray(), B.toByteArray() }));
    BigInteger u = new BigInteger(1, uHash);

    if (u.equals(BigInteger.ZERO)) {
      throw ExceptionHelper.newException(
          new ErrorDetail.Builder()
              .message("Hash of A and B cannot be zero")
              .build());
    }

    byte[] credentialsHash = ConfigParser.hash("SHA256", StringUtil.getBytes(
        connectionItem.getAttr("UserPoolIdWithoutRegion") +
        connectionItem.getAttr("UserIdForSrp") + ":" + connectionItem.getAttr("password"), "utf-8"));
    BigInteger salt = new BigInteger(connectionItem.getAttr("SaltHex"), 0x10);
    byte[] xHash = ConfigParser.hash("SHA256", StringUtil.concat(new byte[][] {salt.toByteArray(), credentialsHash }));
    BigInteger x = new BigInteger(1, xHash);
    byte[] kHash = ConfigParser.hash("SHA256", StringUtil.concat(new byte[][] {safePrime.toByteArray(), generator.toByteArray() }));
    BigInteger k = new BigInteger(1, kHash);
    BigInteger exp = smallA.add(u.multiply(x));
    // B - k*g^x may be negative; BigInteger.modPow still returns a value in [0, N).
    BigInteger S = B.subtract(k.multiply(generator.modPow(x, safePrime)))
        .modPow(exp, safePrime).mod(safePrime);

    return deriveKey(u.toByteArray(), S.toByteArray());
  }

  /**
   * Follows the HKDF extract-and-expand shape. PRK = HMAC(uhash, s), then T(i) = HMAC(PRK,
   * T(i-1)||info||i) with the counter starting at 1. Because HMAC-SHA256 yields 32 bytes, the loop
   * runs once: currentSize goes from 0 to 16 using the first 16 bytes of T(1).
   */
  private byte[] deriveKey(byte[] uhash, byte[] s) throws RSBException {
    byte[] info = StringUtil.getBytes("Caldera Derived Key", "utf-8");
    byte[] salt = uhash;
    byte[] prk = ConfigParser.hmac("HmacSHA256", salt, s);
    byte[] result = new byte[16];
    // expand the HMAC output block by block into a 16-byte key
    byte[] block = new byte[0];
    int currentSize = 0;
    byte prev = 0;

    while (currentSize < result.length) {
      block = ConfigParser.hmac("HmacSHA256", prk, StringUtil.concat(new byte[][] { block, info, { ++prev }}));

      for (int i = 0; i < block.length && currentSize < result.length; ++i, ++currentSize) {
        result[currentSize] = block[i];
      }
    }

    return result;
  }

  /**
   * Parses eagerly with a DOM, so malformed JSON fails here rather than at the first setXPath.
   */
  private JsonPath newJsonPath(String json) throws RSBException {
    JsonPath jsonPath = new JsonPath();

    jsonPath.setBuildDom(true);
    jsonPath.config("StringProcessingOptions=3");
    jsonPath.setInput(json);
    jsonPath.parse();

    return jsonPath;
  }

  private HttpExchange newRequest(String action) throws RSBException {
    HttpRequestSettings exchangeSettings =
        new HttpRequestSettings(connectionItem, config.getConnection().getTransport());

    exchangeSettings.setContentType("application/x-amz-json-1.1");

    String region = connectionItem.getAttr("CognitoResolvedRegion");
    String targetUrl = null;

    // The identity-service actions go to the cognito-identity host without authorization; every
    // other action goes to cognito-idp. A non-empty CognitoEndpointOverride replaces both URLs.
    if (StringUtil.equalsIgnoreCase(action, "AWSCognitoIdentityService.GetId") || StringUtil.equalsIgnoreCase(action, "AWSCognitoIdentityService.GetCredentialsForIdentity")) {
      exchangeSettings.setAuthorization(null);
      targetUrl = StringUtil.defaultIfEmpty(config.get("CognitoEndpointOverride"), StringUtil.format("https://cognito-identity.{0}/", new String[] { RegionUtils.getDomain(region) }));
    } else {
      targetUrl = StringUtil.defaultIfEmpty(config.get("CognitoEndpointOverride"), StringUtil.format("https://cognito-idp.{0}/", new String[] { RegionUtils.getDomain(region) }));
    }

    exchangeSettings.setUrl(targetUrl);

    // The action travels in the x-amz-target header; an empty action sends no header.
    if (!StringUtil.isNullOrEmpty(action)) {
      exchangeSettings.setHeader("x-amz-target", action);
    }

    return new HttpExchange(exchangeSettings);
  }

  public String getAccessKeyId() {
    return this.accessKeyId;
  }

  public String getSecretKey() {
    return this.secretKey;
  }

  public String getSessionToken() {
    return this.sessionToken;
  }

  public String getExpiration() {
    return this.expiration;
  }

}
