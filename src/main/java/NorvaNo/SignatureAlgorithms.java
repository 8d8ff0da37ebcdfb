package NorvaNo;

import java.util.Locale;

/**
 * TLS signature schemes (RFC 8446 section 4.2.3) by name.
 */
final class SignatureAlgorithms {
    /**
     * NAMES and CODES are parallel arrays: the same index gives a name and its code, so an entry
     * must be added to both.
     */
    private static final String[] NAMES = {
        "rsa_pkcs1_sha1", "ecdsa_sha1",
        "rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512",
        "ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384", "ecdsa_secp521r1_sha512",
        "rsa_pss_rsae_sha256", "rsa_pss_rsae_sha384", "rsa_pss_rsae_sha512",
        "ed25519", "ed448",
        "rsa_pss_pss_sha256", "rsa_pss_pss_sha384", "rsa_pss_pss_sha512",
    };
    private static final int[] CODES = {
        0x0201, 0x0203,
        0x0401, 0x0501, 0x0601,
        0x0403, 0x0503, 0x0603,
        0x0804, 0x0805, 0x0806,
        0x0807, 0x0808,
        0x0809, 0x080A, 0x080B,
    };

    private SignatureAlgorithms() {
    }

    /**
     * The code of a scheme given by name ("rsa_pss_rsae_sha256") or as a number ("0x0804" or
     * "2052").
     *
     * @throws IllegalArgumentException for an unknown name
     */
    static int codeOf(String name) {
        // A null name throws NullPointerException. Lowercasing with Locale.ROOT lets "ED25519"
        // match.
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(n))
                return CODES[i];
        }
        try {
            // "0x0804" and "2052" both give 2052; "0X" also works after lowercasing. A number is
            // not checked against the known codes, so any int is accepted.
            return n.startsWith("0x") ? Integer.parseInt(n.substring(2), 16) : Integer.parseInt(n);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown signature algorithm: " + name);
        }
    }
}
