/*
 * Builds a signed JWT in compact form from OAuth settings. A JSON header and a JSON claim set are
 * each base64url-encoded and joined with a dot; that text is signed, and the base64url signature
 * is appended after a second dot. sign checks the settings needed by the chosen algorithm before
 * building anything, then dispatches on the algorithm's position in the supported list to HMAC,
 * RSA or ECDSA signing. Header and claim values pass through addClaim, which skips nulls and empty
 * strings and picks a JSON type from the value's Java type.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

public class JwtAssertionBuilder {
  
  /**
   * Positions matter: indices 0-2 select HMAC, 3-5 RSA and 6-8 ECDSA throughout the class.
   */
  private static final String[] SUPPORTED_ALGORITHMS = {"HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256", "ES384", "ES512"};
  
  private OAuthToken settings;
  
  private JwtAssertionBuilder(OAuthToken settings) {    
    this.settings = settings;    
  }
  
  public static String build(OAuthToken settings) throws RSBException {
    return new JwtAssertionBuilder(settings).sign();
  }
  
  private static int algorithmIndex(String algorithm) throws RSBException {
    // A name not in the list gives -1 and is rejected before any signing input is built.
    int index = StringUtil.indexOf(SUPPORTED_ALGORITHMS, algorithm);
    if (index == -1) {      
      throw ExceptionHelper.invalidArgument("Unknown JWT signature algorithm.");
    }
    return index;
  }
  
  private byte[] signHmac(String data, String key, int algorithmIndex) throws RSBException {
    try {      
      DigestWrapper digest = new DigestWrapper();
      // Each HMAC variant maps to a fixed digest algorithm code. The key bytes go in through setIv
      // and the header.claims text through setKeyText, then reset and getDigest produce the
      // signature bytes.
      if (algorithmIndex == 0) {        
        digest.setAlgorithm(13);
      } else if (algorithmIndex == 1) {
        digest.setAlgorithm(14);
      } else if (algorithmIndex == 2) {
        digest.setAlgorithm(15);
      }
      digest.setHmacEnabled(false);
      digest.setIv(StringUtil.toBytes(key));            
      digest.setKeyText(data);
      digest.reset();
      return digest.getDigest();
    } catch (Exception ex) {
      throw ExceptionHelper.wrapWithMessage(ex, "Could not sign the JWT assertion: {0}", StringUtil.getMessage(ex));
    }
  }
  
  private byte[] signRsa(String data, int certType, String cert, String storePassword, String certSubject, int algorithmIndex) throws RSBException {
    try {
      RsaSigner rsa = new RsaSigner(null, new Object());
      if (algorithmIndex == 3) { //RS256  
        rsa.setHashAlgorithm(2);
      } else if (algorithmIndex == 4) { //RS384
        rsa.setHashAlgorithm(3);
      } else if (algorithmIndex == 5) { //RS512
        rsa.setHashAlgorithm(4);
      }
      
      // Without a store password, the certificate is set with an empty password and the
      // UseInternalSecurityAPI=true option; with a password, the plain setter is used.
      if (StringUtil.isNullOrEmpty(storePassword)) {
        rsa.setCertificateWithOptions(certType, cert, "", certSubject, "UseInternalSecurityAPI=true");
      } else {
        rsa.setCertificate(certType, cert, storePassword, certSubject);
      }
      rsa.setInputText(data);
      rsa.sign();
      return rsa.getSignature();
    } catch (Exception ex) {
      throw ExceptionHelper.wrapWithMessage(ex, "Could not sign the JWT assertion: {0}", StringUtil.getMessage(ex));
    }
  }
  
  private byte[] signEcdsa(String data, int certType, String cert, String storePassword, String certSubject, int algorithmIndex) throws RSBException {
    try {
      // The certificate is loaded into a store only to supply the key handed to the ECDSA signer.
      // The empty-password case uses the same option string as signRsa.
      CertificateStore ec = new CertificateStore();
      if (StringUtil.isNullOrEmpty(storePassword)) {
        ec.loadWithOptions(certType, cert, "", certSubject, "UseInternalSecurityAPI=true");
      } else {
        ec.load(certType, cert, storePassword, certSubject);
      }
      
      EcdsaSigner ecdsa = new EcdsaSigner();
      if (algorithmIndex == 6) { //ES256
        ecdsa.setHashAlgorithm(2);
      } else if (algorithmIndex == 7) { //ES384
        ecdsa.setHashAlgorithm(3);
      } else if (algorithmIndex == 8) { //ES512
        ecdsa.setHashAlgorithm(4);
      }
      
      ecdsa.setKey(ec.getKey());
      ecdsa.setInputText(data);
      ecdsa.sign();
      return ecdsa.getSignature();
    } catch (Exception ex) {
      throw ExceptionHelper.wrapWithMessage(ex, "Could not sign the JWT assertion: {0}", StringUtil.getMessage(ex));
    }
  }
  
  private String buildHeader() throws RSBException {
    XPathBuilder builder = new XPathBuilder();
    builder.setPretty(false);
    
    addClaim(builder, "typ", "JWT");
    // typ and alg come first, then the extra header parameters in the key order StringUtil.getKeys
    // returns.
    addClaim(builder, "alg", settings.getJwtSignatureAlgorithm());
            
    // Extended claims
    Hashtable extClaims = settings.getJwtExtraHeaderParams();    
    String[] keys = StringUtil.getKeys(extClaims, true);
    for (String key : keys) {
      addClaim(builder, key, extClaims.get(key));      
    }
    
    return builder.toString();
  }
  
  private String buildClaims() throws RSBException {
    XPathBuilder builder = new XPathBuilder();
    builder.setPretty(false);
    
    int validityTime = settings.getJwtValidityTime();
    // Issued-at defaults to the current time in whole seconds, and a positive configured value
    // replaces it.
    long issuedAt = StringUtil.now().getTime() / 1000;
    
    if (settings.getJwtIssuedAt() > 0) {
      issuedAt = settings.getJwtIssuedAt();
    }

    // A missing issuer fails before any claim is written.
    if (StringUtil.isNullOrEmpty(settings.getJwtIssuer())) {
       throw ExceptionHelper.invalidArgument("The OAuthJWTIssuer property must be specified.");  
    }
            
    if (!StringUtil.isNullOrEmpty(settings.getJwtScope())) {
      addClaim(builder, "scope", settings.getJwtScope());
    }
    if (!StringUtil.isNullOrEmpty(settings.getJwtAudience())) {
      addClaim(builder, "aud", settings.getJwtAudience());
    }
    
    long iat = issuedAt;
    // exp is fixed from issuedAt before the context overrides. With issuedAt 1000 and validity
    // 3600, exp is 4600; an OAuthJWTIssuedAt input of 2000 changes iat only, leaving exp at 4600
    // unless OAuthJWTExpiration is also given.
    long exp = issuedAt + validityTime;
    
    if (settings.getContext() != null) {
      // Each context override takes the computed value as its default.
      iat = StringUtil.toLong(settings.getContext().getInput("OAuthJWTIssuedAt"), iat);
      exp = StringUtil.toLong(settings.getContext().getInput("OAuthJWTExpiration"), exp);
    }
        
    addClaim(builder, "iss", settings.getJwtIssuer());
    addClaim(builder, "iat", iat);
    addClaim(builder, "exp", exp);

    // sub is dropped by addClaim when the subject is null or empty.
    addClaim(builder, "sub", settings.getJwtSubject());
        
    // Extended claims
    Hashtable extClaims = settings.getJwtExtraClaimParams();    
    String[] keys = StringUtil.getKeys(extClaims, true);
    for (String key : keys) {
      addClaim(builder, key, extClaims.get(key));      
    }
    return builder.toString();
  }

  
  private void addClaim(XPathBuilder builder, String name, Object value) throws RSBException {
    // Nulls and empty strings are skipped, so optional claims are left out of the JSON.
    if (value == null || (value instanceof String && StringUtil.isNullOrEmpty(value.toString()))) {
      return;
    }
    
    // Strings become JSON strings, Booleans become JSON booleans, and values accepted by
    // ConfigParser.isNumber become JSON numbers. Anything else is written raw from toString, which
    // is how a Long iat is handled only if isNumber rejects it.
    int datatype;
    if (value instanceof String) {
      datatype = XmlConstants.TYPE_STRING;
    } else if (value instanceof Boolean) {
      datatype = XmlConstants.TYPE_BOOLEAN;
    } else if (ConfigParser.isNumber(value)) {
      datatype = XmlConstants.TYPE_NUMBER;
    } else {
      datatype = XmlConstants.TYPE_RAW;
    }
    builder.addValue("/json/" + name, value.toString(), datatype);
  }
  
  private String sign() throws RSBException {
    int certType = settings.getJwtCertType();
    String cert = settings.getJwtCertStore();
    String storePassword = settings.getJwtCertStorePassword();
    String certSubject = settings.getJwtCertSubject();
    
    int algorithmIndex = algorithmIndex(settings.getJwtSignatureAlgorithm());               
      
    String encryptionKey = settings.getJwtSignatureKey();
    
    // Validation runs before the header and claims are built, so a missing key or certificate
    // setting fails without signing anything.
    switch (algorithmIndex) {
      case 0: //HS256
      case 1: //HS384
      case 2:{ //HS512
        if (StringUtil.isNullOrEmpty(encryptionKey)) {
          throw ExceptionHelper.invalidArgument("The OAuthJWTEncryptionKey must be specified when using an HMAC signature.");
        }
        break;
      }
      default: {        
        // Any non-HMAC algorithm needs a non-negative certificate type plus both a certificate and
        // a subject.
        if (certType < 0) {
          throw ExceptionHelper.invalidArgument("The OAuthJWTCertType must be specified.");
        }
        if (StringUtil.isNullOrEmpty(cert) || StringUtil.isNullOrEmpty(certSubject)) {
          throw ExceptionHelper.invalidArgument("The OAuthJWTCert and OAuthJWTCertSubject properties must be specified when using a signing certificate.");
        }
        break;
      }
    }
    
    String header = StringUtil.base64UrlEncode(buildHeader());
    String claims = StringUtil.base64UrlEncode(buildClaims());
    String inputData = header + "." + claims;
    
    byte[] signature = null;
    // algorithmIndex is already limited to 0-8 here, so one branch always assigns signature.
    switch (algorithmIndex) {
      case 0: //HS256
      case 1: //HS384
      case 2: { //HS512
        signature = signHmac(inputData, encryptionKey, algorithmIndex);
        break;
      }
      case 3: //RS256
      case 4: //RS384
      case 5: { //RS512
        signature = signRsa(inputData, certType, cert, storePassword, certSubject, algorithmIndex);
        break;
      }
      case 6: //ES256
      case 7: //ES384
      case 8: { //ES512
        signature = signEcdsa(inputData, certType, cert, storePassword, certSubject, algorithmIndex);
        break;
      }
    }
    String signatureAsText = StringUtil.base64UrlEncodeBytes(signature);
    return header + "." + claims + "." + signatureAsText;
  }
}
