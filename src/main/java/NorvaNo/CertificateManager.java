package NorvaNo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import rssbus.RSBException;

/**
 * A certificate and/or private key loaded from a store: a PEM file or PEM text (a certificate,
 * a private key, or both), or a PFX (PKCS#12) file or base64 blob. Each load replaces what an
 * earlier one loaded. The store type 99 (the one used) detects the kind from the content.
 */
public class CertificateManager {
    private X509Certificate certificate;
    private PrivateKey privateKey;

    /**
     * Loads the store.
     *
     * @param type the store type; 99 detects the kind from the content
     * @param store a file path, or the store's text (PEM) or base64 bytes (PFX)
     * @param subject the key entry of a PFX: "*" the first, else an alias or a text in the
     *     certificate's subject
     */
    public void loadCertificate(int type, String store, String password, String subject) throws RSBException {
        // Both are cleared first, so a failed load leaves nothing from an earlier one.
        certificate = null;
        privateKey = null;
        if (StringUtil.isNullOrEmpty(store)) {
            throw ExceptionHelper.create("The certificate store must be specified.");
        }
        try {
            byte[] data = readStore(store);
            // ISO-8859-1 maps each byte to one char, so binary PFX data can be searched for PEM
            // markers without decoding errors.
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (text.contains("-----BEGIN")) {
                // A PEM store may hold a certificate, a key or both. Each part is read on its own.
                if (text.contains("-----BEGIN CERTIFICATE-----")) {
                    certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(data));
                }
                // Matches the PRIVATE KEY, RSA PRIVATE KEY, EC PRIVATE KEY and ENCRYPTED PRIVATE
                // KEY headers. (?s) lets the dots span lines.
                if (text.matches("(?s).*-----BEGIN [A-Z ]*PRIVATE KEY-----.*")) {
                    privateKey = CertificateStore.fromPem(text, password == null ? new char[0] : password.toCharArray());
                }
            } else {
                // Data without PEM markers is read as PKCS#12 only.
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    Certificate c = ks.getCertificate(alias);
                    // The subject text is matched case-sensitively within the subject name. The
                    // first matching alias ends the loop, even when it holds no key.
                    boolean match = StringUtil.isNullOrEmpty(subject) || "*".equals(subject) || alias.equalsIgnoreCase(subject)
                            || (c instanceof X509Certificate && ((X509Certificate) c).getSubjectX500Principal().getName().contains(subject));
                    if (!match) {
                        continue;
                    }
                    if (c instanceof X509Certificate) {
                        certificate = (X509Certificate) c;
                    }
                    if (ks.isKeyEntry(alias)) {
                        // The key entry is opened with the store password.
                        privateKey = (PrivateKey) ks.getKey(alias, password == null ? new char[0] : password.toCharArray());
                    }
                    break;
                }
            }
        } catch (RSBException ex) {
            throw ex;
        } catch (Exception ex) {
            // Everything but an RSBException is wrapped with a description of the cause.
            throw ExceptionHelper.create("Could not load the certificate store: {0}", ZlibFormatException.describe(ex));
        }
        // A certificate alone or a key alone is enough. The getters that need the missing part
        // throw.
        if (certificate == null && privateKey == null) {
            throw ExceptionHelper.create("The certificate store holds no certificate or private key.");
        }
    }

    private static byte[] readStore(String store) throws Exception {
        Path path = null;
        try {
            // Only short text without PEM markers is tried as a path. Paths.get may reject the
            // text, which then counts as no path.
            if (!store.contains("-----BEGIN") && store.length() < 4096) {
                path = Paths.get(store);
            }
        } catch (Exception ex) {
            path = null;
        }
        // An existing file wins over reading the text as store data.
        if (path != null && Files.isRegularFile(path)) {
            return Files.readAllBytes(path);
        }
        if (store.contains("-----BEGIN")) {
            return store.getBytes(StandardCharsets.ISO_8859_1);
        }
        try {
            // Otherwise the text is Base64 of a PFX. The MIME decoder skips line breaks.
            return Base64.getMimeDecoder().decode(store.trim());
        } catch (IllegalArgumentException ex) {
            throw ExceptionHelper.create("The certificate store [{0}] is neither a file nor certificate data.", store);
        }
    }

    /** The certificate as PEM text (BEGIN/END CERTIFICATE markers, base64 lines of 64). */
    public byte[] getEncoded() throws RSBException {
        try {
            // The MIME encoder puts no separator after the last line, hence the "\n" before the
            // END marker.
            String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(requireCertificate().getEncoded());
            return ("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
        } catch (java.security.cert.CertificateEncodingException ex) {
            throw ExceptionHelper.asRsbExceptionDefault(ex);
        }
    }

    /**
     * The certificate's serial number in hex: the identifier IAM Roles Anywhere names a
     * certificate by (in decimal) in the Credential of a signature.
     */
    public String getThumbprint() throws RSBException {
        // Uppercase hex without leading zeros: serial 255 gives "FF".
        return requireCertificate().getSerialNumber().toString(16).toUpperCase();
    }

    /** The signature algorithm of the loaded key: SHA256withRSA or SHA256withECDSA. */
    public String getSignatureAlgorithm() throws RSBException {
        if (privateKey != null) {
            if ("RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
                return "SHA256withRSA";
            } else if ("EC".equalsIgnoreCase(privateKey.getAlgorithm())) {
                return "SHA256withECDSA";
            }
            // Other key algorithms give their own name.
            return privateKey.getAlgorithm();
        }
        // Without a key, this is the algorithm the certificate itself was signed with.
        return requireCertificate().getSigAlgName();
    }

    /** The loaded private key as base64 of its PKCS#8 form. */
    public String getPrivateKey() throws RSBException {
        if (privateKey == null) {
            throw ExceptionHelper.create("The certificate store holds no private key.");
        }
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /** The loaded certificate; throws when the store held none. */
    X509Certificate getCertificate() throws RSBException {
        return requireCertificate();
    }

    private X509Certificate requireCertificate() throws RSBException {
        if (certificate == null) {
            throw ExceptionHelper.create("The certificate store holds no certificate.");
        }
        return certificate;
    }
}
