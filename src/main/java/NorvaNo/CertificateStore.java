/*
 * Reads a signing private key from one of several store forms and keeps the last one loaded.
 * readKey dispatches on the numeric store type to fromKeyStore for PKCS#12 and JKS, or to fromPem
 * for PEM text. The JSON types first pull the PEM key out of their JSON. fromPem and pkcs8 end in
 * a PKCS#8 key spec. PKCS#1 RSA and SEC1 EC keys are first wrapped in a PKCS#8 structure that the
 * DER helpers tlv, sequence and concat build.
 */
package NorvaNo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Loads a private key from a certificate store for signing. Store types are the codes of
 * {@link StringUtil#certStoreTypeCode(String)}: PFXFILE/PFXBLOB (PKCS#12), JKSFILE/JKSBLOB,
 * PEMKEY_FILE/PEMKEY_BLOB (PKCS#8 RSA, EC or Ed25519, encrypted PKCS#8, PKCS#1 RSA or SEC1 EC keys), GOOGLEJSON and
 * BOXJSON key files (and their BLOB forms); 99 detects the kind from the content. A blob is the store's text, or its bytes in base64. The subject picks the
 * key entry of a key store: "*" the first, else the alias or a text in the certificate's subject.
 */
public class CertificateStore {
    /**
     * This is null until a load succeeds. A load that throws leaves the earlier key in place,
     * because the field is assigned only after readKey returns.
     */
    private PrivateKey key;

    /** Loads the key of the store. */
    public void load(int type, String store, String password, String subject) throws Exception {
        key = readKey(type, store, password, subject);
    }

    /**
     * Same as {@link #load}; the options are the engine settings of the original store reader
     * ("UseInternalSecurityAPI=true"), which this reader always follows.
     */
    public void loadWithOptions(int type, String store, String password, String subject, String options) throws Exception {
        load(type, store, password, subject);
    }

    /** The loaded private key. */
    public PrivateKey getKey() {
        return key;
    }

    static PrivateKey readKey(int type, String store, String password, String subject) throws Exception {
        if (StringUtil.isNullOrEmpty(store)) {
            throw new IllegalArgumentException("No certificate store is given.");
        }
        // A null password is passed on as an empty array, so every reader below gets a non-null
        // password.
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        switch (type) {
            case 2: // PFXFILE
                // The FILE types read the bytes at the path. The BLOB types go through blobBytes,
                // which takes base64 or raw text.
                return fromKeyStore("PKCS12", Files.readAllBytes(Paths.get(store)), pwd, subject);
            case 3: // PFXBLOB
                return fromKeyStore("PKCS12", blobBytes(store), pwd, subject);
            case 4: // JKSFILE
                return fromKeyStore("JKS", Files.readAllBytes(Paths.get(store)), pwd, subject);
            case 5: // JKSBLOB
                return fromKeyStore("JKS", blobBytes(store), pwd, subject);
            case 6: // PEMKEY_FILE
                return fromPem(new String(Files.readAllBytes(Paths.get(store)), StandardCharsets.UTF_8), pwd);
            case 7: // PEMKEY_BLOB
                return fromPem(store, pwd);
            case 20: // GOOGLEJSON
            case 21: // GOOGLEJSONBLOB
                // Type 20 reads the file at the path first, while type 21 treats store as the JSON
                // itself.
                return fromPem(jsonMember(type == 20 ? fileText(store) : store, "private_key"), pwd);
            case 22: // BOXJSON
            case 23: { // BOXJSONBLOB: the JSON, or the key already taken out of it
                // A BOXJSON store that already holds a PEM marker is used as text rather than read
                // as a path.
                String text = type == 22 && !store.contains("-----BEGIN") ? fileText(store) : store;
                if (text.contains("-----BEGIN") && !text.trim().startsWith("{")) {
                    return fromPem(text, pwd);
                }
                // The key sits two objects deep, at boxAppSettings.appAuth. A missing level parses
                // as "{}", so the lookup ends in null rather than an error.
                java.util.Map<String, String> auth = AuthSigner.JsonFields.parse(StringUtil.defaultIfEmpty(
                        AuthSigner.JsonFields.parse(StringUtil.defaultIfEmpty(AuthSigner.JsonFields.parse(text).get("boxAppSettings"), "{}"))
                                .get("appAuth"), "{}"));
                String passphrase = auth.get("passphrase");
                // A passphrase in the JSON takes precedence over the password argument. An absent
                // privateKey is passed on as empty text.
                return fromPem(StringUtil.defaultIfEmpty(auth.get("privateKey"), ""), passphrase != null ? passphrase.toCharArray() : pwd);
            }
            case 99: {
                // If store does not name a regular file, it is treated as a blob.
                byte[] data = Files.isRegularFile(safePath(store)) ? Files.readAllBytes(Paths.get(store)) : blobBytes(store);
                String text = new String(data, StandardCharsets.ISO_8859_1);
                // ISO-8859-1 maps each byte to one char, so the marker test works on binary data.
                // Data without a marker is taken as PKCS#12.
                if (text.contains("-----BEGIN")) {
                    return fromPem(text, pwd);
                }
                return fromKeyStore("PKCS12", data, pwd, subject);
            }
            default:
                throw new IllegalArgumentException("The certificate store type " + type + " is not supported here; use a PFX, JKS or PEM key store.");
        }
    }

    private static String fileText(String path) throws java.io.IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static String jsonMember(String json, String name) {
        String value = AuthSigner.JsonFields.parse(json.trim()).get(name);
        if (StringUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("The JSON key file has no " + name + ".");
        }
        return value;
    }

    /**
     * Paths.get throws on text that cannot be a path, such as some blobs. The empty path returned
     * instead never names a regular file, so case 99 goes on to blobBytes.
     */
    private static java.nio.file.Path safePath(String store) {
        try {
            return Paths.get(store);
        } catch (RuntimeException ex) {
            return Paths.get("");
        }
    }

    /** The store's bytes: base64 text decoded, or the text itself. */
    private static byte[] blobBytes(String blob) {
        // Whitespace and line breaks are dropped first because the basic decoder rejects them.
        String compact = blob.replaceAll("\\s", "");
        try {
            return Base64.getDecoder().decode(compact);
        } catch (IllegalArgumentException ex) {
            // Text that is not valid base64, such as PEM with its "-----" markers, is used byte
            // for byte.
            return blob.getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    private static PrivateKey fromKeyStore(String kind, byte[] data, char[] pwd, String subject) throws Exception {
        KeyStore ks = KeyStore.getInstance(kind);
        ks.load(new ByteArrayInputStream(data), pwd);
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            // Entries without a key, such as trusted certificates, are skipped.
            if (!ks.isKeyEntry(alias)) {
                continue;
            }
            Certificate cert = ks.getCertificate(alias);
            String dn = cert instanceof X509Certificate ? ((X509Certificate) cert).getSubjectX500Principal().getName() : "";
            // A null or empty subject, or "*", takes the first key entry. Otherwise the alias
            // matches ignoring case, or the subject matches case-insensitively inside the
            // distinguished name, so "cn=signer" matches "CN=Signer,O=Example".
            if (StringUtil.isNullOrEmpty(subject) || subject.equals("*") || alias.equalsIgnoreCase(subject)
                    || dn.toLowerCase().contains(subject.toLowerCase())) {
                Key k = ks.getKey(alias, pwd);
                // A matching entry that holds another kind of key is passed over, and the search
                // goes on.
                if (k instanceof PrivateKey) {
                    return (PrivateKey) k;
                }
            }
        }
        throw new IllegalArgumentException("No private key matching the subject '" + subject + "' is in the store.");
    }

    /** A PEM private key: PKCS#8, encrypted PKCS#8, PKCS#1 RSA or SEC1 EC. */
    static PrivateKey fromPem(String pem, char[] pwd) throws Exception {
        // Each kind is looked up by its full BEGIN line, so PRIVATE KEY never matches inside the
        // RSA or EC markers. When the text holds several blocks, the first kind in this list that
        // occurs wins.
        String[] kinds = { "ENCRYPTED PRIVATE KEY", "RSA PRIVATE KEY", "EC PRIVATE KEY", "PRIVATE KEY" };
        for (String kind : kinds) {
            String begin = "-----BEGIN " + kind + "-----";
            int b = pem.indexOf(begin);
            if (b < 0) {
                continue;
            }
            // A missing END line takes the body to the end of the text.
            int e = pem.indexOf("-----END " + kind + "-----", b);
            String body = pem.substring(b + begin.length(), e < 0 ? pem.length() : e);
            // A Proc-Type header marks header-based PEM encryption, which none of the branches
            // below decrypt.
            if (body.contains("Proc-Type:")) {
                throw new IllegalArgumentException("Legacy encrypted PEM keys are not supported; convert the key to PKCS#8.");
            }
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet,
            // so wrapped PEM lines decode directly.
            byte[] der = Base64.getMimeDecoder().decode(body.trim());
            switch (kind) {
                case "ENCRYPTED PRIVATE KEY": {
                    EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                    // The PBE algorithm named inside the encrypted structure derives the
                    // decryption key from the password. getKeySpec then yields the plain PKCS#8
                    // bytes.
                    SecretKeyFactory f = SecretKeyFactory.getInstance(info.getAlgName());
                    PKCS8EncodedKeySpec spec = info.getKeySpec(f.generateSecret(new PBEKeySpec(pwd)));
                    return pkcs8(spec.getEncoded());
                }
                case "RSA PRIVATE KEY":
                    // PKCS#1 and SEC1 bodies are not PKCS#8, so they are wrapped into it before
                    // the key factory sees them.
                    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(wrapPkcs1(der)));
                case "EC PRIVATE KEY":
                    return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(wrapSec1(der)));
                default:
                    return pkcs8(der);
            }
        }
        // no PEM markers: base64 of a DER key
        return pkcs8(Base64.getMimeDecoder().decode(pem.trim()));
    }

    /**
     * Tries RSA, then EC, then Ed25519, and moves on only when the factory rejects the encoding.
     * The last attempt reads the bytes as PKCS#1 RSA and lets its error propagate.
     */
    static PrivateKey pkcs8(byte[] der) throws Exception {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (java.security.spec.InvalidKeySpecException ex) {
            try {
                return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (java.security.spec.InvalidKeySpecException ex2) {
                try {
                    return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
                } catch (java.security.spec.InvalidKeySpecException ex3) {
                    // a PKCS#1 RSA key given without markers
                    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(wrapPkcs1(der)));
                }
            }
        }
    }

    /** PKCS#8 around a PKCS#1 RSA key: version 0, rsaEncryption, the key as an octet string. */
    private static byte[] wrapPkcs1(byte[] pkcs1) {
        byte[] algId = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
        // The parts are joined by concat and framed once by sequence, so the outer length covers
        // all three.
        return sequence(concat(new byte[] { 0x02, 0x01, 0x00 }, algId, tlv(0x04, pkcs1)));
    }

    /** PKCS#8 around a SEC1 EC key; the curve is the one named inside the key. */
    private static byte[] wrapSec1(byte[] sec1) {
        byte[] curve = findCurveOid(sec1);
        byte[] ecOid = { 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01 };
        // The algorithm identifier pairs ecOid with the curve OID copied from the key, so the
        // PKCS#8 parameters name the same curve as the SEC1 body.
        byte[] algId = sequence(concat(ecOid, curve));
        return sequence(concat(new byte[] { 0x02, 0x01, 0x00 }, algId, tlv(0x04, sec1)));
    }

    /** The curve OID TLV in the [0] parameters of a SEC1 key. */
    private static byte[] findCurveOid(byte[] sec1) {
        for (int i = 0; i + 2 < sec1.length; i++) {
            // Looks for a [0] tag whose content starts with an OID tag, which sits two bytes after
            // the [0] tag when its length fits in one byte.
            if ((sec1[i] & 0xff) == 0xa0 && sec1[i + 2] == 0x06) {
                // The OID's tag and length byte are copied with it, so an OID length byte of 8
                // yields 10 bytes.
                int len = sec1[i + 3] & 0xff;
                byte[] oid = new byte[len + 2];
                System.arraycopy(sec1, i + 2, oid, 0, len + 2);
                return oid;
            }
        }
        throw new IllegalArgumentException("The EC key does not name its curve.");
    }

    private static byte[] sequence(byte[] content) {
        return tlv(0x30, content);
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        // In the DER length, values below 128 take one byte. Longer values take 0x81, 0x82 or 0x83
        // followed by one, two or three length bytes, so content of 300 bytes (0x012C) gives 82 01
        // 2C.
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else if (len < 0x10000) {
            out.write(0x82);
            // ByteArrayOutputStream.write keeps only the low eight bits, so the shifts emit the
            // length one byte at a time, high byte first.
            out.write(len >> 8);
            out.write(len);
        } else {
            out.write(0x83);
            out.write(len >> 16);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * Joins the parts in argument order with no framing of its own.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
