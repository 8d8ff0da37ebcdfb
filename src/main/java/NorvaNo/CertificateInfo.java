package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

/**
 * An X.509 certificate, from its encoded bytes, from PEM or Base64 text, or picked by subject from
 * a key store (store types: 1 JKS, 2 PKCS#12; any other type tries PKCS#12, then JKS, then reads
 * the store as a certificate).
 */
class CertificateInfo {
    private final X509Certificate cert;

    public CertificateInfo(byte[] encoded) {
        this.cert = parse(encoded);
    }

    /** A certificate given as PEM text or as Base64 of its DER bytes. */
    public CertificateInfo(String text) {
        this.cert = parse(decodeText(text));
    }

    /** The certificate of the given subject in the key store file at storePath. */
    public CertificateInfo(int storeType, String storePath, String password, String subject) {
        byte[] store;
        try (InputStream in = new FileInputStream(storePath)) {
            // The whole store is read into memory, so each store type tried below parses the same
            // bytes.
            store = in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Cannot read the certificate store " + storePath + ": " + e.getMessage(), e);
        }
        this.cert = fromStore(storeType, store, password, subject);
    }

    /** The certificate of the given subject in the key store held in store. */
    public CertificateInfo(int storeType, byte[] store, String password, String subject) {
        this.cert = fromStore(storeType, store, password, subject);
    }

    /** The SHA-1 hash of the encoded certificate. */
    public byte[] getThumbprint() {
        try {
            // SHA-1 gives a 20-byte thumbprint.
            return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hash the certificate: " + e.getMessage(), e);
        }
    }

    private static X509Certificate parse(byte[] encoded) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a certificate: " + e.getMessage(), e);
        }
    }

    private static byte[] decodeText(String text) {
        String t = text.trim();
        if (t.startsWith("-----BEGIN"))
            return t.getBytes(StandardCharsets.US_ASCII);
        // Text without a PEM header is read as Base64. The MIME decoder skips line breaks, so
        // wrapped Base64 decodes too.
        return Base64.getMimeDecoder().decode(t);
    }

    private static X509Certificate fromStore(int storeType, byte[] store, String password, String subject) {
        // For example, a store type of 0 tries PKCS12, then JKS.
        String[] types = storeType == 1 ? new String[] {"JKS"} : storeType == 2 ? new String[] {"PKCS12"}
                : new String[] {"PKCS12", "JKS"};
        // A null password loads the store with an empty one.
        char[] pw = password == null ? new char[0] : password.toCharArray();
        Exception last = null;
        for (String type : types) {
            try {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(new ByteArrayInputStream(store), pw);
                return pick(ks, subject);
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                last = e;
            }
        }
        // Only the detecting types fall back to reading the bytes as one certificate. If that also
        // fails, the last store error is reported.
        if (storeType != 1 && storeType != 2) {
            try {
                return parse(store);
            } catch (IllegalArgumentException e) {
                // fall through to the store error
            }
        }
        throw new IllegalArgumentException("Cannot open the certificate store: " + (last == null ? "" : last.getMessage()), last);
    }

    // The subject "*" or empty takes the first certificate; otherwise an alias or a subject
    // containing the text (for example "CN=server") matches.
    private static X509Certificate pick(KeyStore ks, String subject) throws Exception {
        // The subject is trimmed. Matching on the subject name ignores case.
        String want = subject == null ? "" : subject.trim();
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Certificate c = ks.getCertificate(alias);
            if (!(c instanceof X509Certificate))
                continue;
            X509Certificate x = (X509Certificate) c;
            // Aliases are walked in the store's order, so an empty subject or "*" takes the first
            // X.509 certificate.
            if (want.isEmpty() || want.equals("*") || alias.equalsIgnoreCase(want)
                    || x.getSubjectX500Principal().getName().toLowerCase().contains(want.toLowerCase()))
                return x;
        }
        throw new IllegalArgumentException("No certificate for subject '" + want + "' in the store.");
    }
}
