package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import rssbus.RSBException;

/**
 * Sets up a token's JWT signing from a Google service account key (the JSON key file, or its
 * text): the JWT is issued by the key's client_email, signed RS256 with its private_key and names
 * the key (kid) by its private_key_id.
 */
public class CertificateJwtSigner {
    private final OAuthToken token;
    private final String key;
    private final boolean isBlob;

    /**
     * @param key the key file's path, or its JSON text when isBlob is set
     */
    public CertificateJwtSigner(OAuthToken token, String key, boolean isBlob) {
        this.token = token;
        this.key = key;
        this.isBlob = isBlob;
    }

    public void sign() throws RSBException {
        if (StringUtil.isNullOrEmpty(key)) {
            throw ExceptionHelper.create("The OAuthJWTCert (the service account key) must be specified.");
        }
        String json;
        try {
            // Even with isBlob unset, a key starting with "{" after trimming is taken as JSON
            // text. Anything else is a path, read as UTF-8.
            json = isBlob || key.trim().startsWith("{") ? key : new String(Files.readAllBytes(Paths.get(key)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw ExceptionHelper.create("Could not read the service account key file [{0}]: {1}", key, ex.getMessage());
        }
        JsonPath p = new JsonPath();
        p.setLenient(true);
        p.setBody(json);
        p.parse();
        String email = field(p, "client_email");
        String privateKey = field(p, "private_key");
        if (StringUtil.isNullOrEmpty(email) || StringUtil.isNullOrEmpty(privateKey)) {
            throw ExceptionHelper.create("The service account key must hold client_email and private_key.");
        }
        token.setJwtIssuer(email);
        token.setJwtSignatureAlgorithm("RS256");
        // The PEM key text itself becomes the store, with an empty password.
        token.setJwtCertStoreType("PEMKEY_BLOB");
        token.setJwtCertStore(privateKey);
        token.setJwtCertStorePassword("");
        // A subject the caller already set is kept. Only an empty one becomes "*", the first key.
        if (StringUtil.isNullOrEmpty(token.getJwtCertSubject())) {
            token.setJwtCertSubject("*");
        }
        String keyId = field(p, "private_key_id");
        if (!StringUtil.isNullOrEmpty(keyId)) {
            // Existing extra headers are kept, and kid is added to them, replacing any earlier
            // kid.
            Hashtable headers = token.getJwtExtraHeaderParams() == null ? new Hashtable() : token.getJwtExtraHeaderParams();
            headers.put("kid", keyId);
            token.setJwtExtraHeaderParams(headers);
        }
    }

    private static String field(JsonPath p, String name) throws RSBException {
        // Absent members give null so the caller can test for them. select runs only after exists
        // has confirmed the path.
        if (!p.exists("/json/" + name)) {
            return null;
        }
        p.select("/json/" + name);
        return p.getText();
    }
}
