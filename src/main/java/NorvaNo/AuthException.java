package NorvaNo;

import rssbus.RSBException;

/**
 * A failure in the cryptography code (ciphers, digests, key derivation and agreement), reported
 * with the code "AuthException".
 */
public class AuthException extends RSBException {

    public AuthException(String message) {
        // Every instance carries the code "AuthException", and only the message varies.
        super("AuthException", message);
    }
}
