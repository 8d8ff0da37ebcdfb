package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes an input message with one of 23 algorithms: 0 SHA1, 1 SHA224, 2 SHA256, 3 SHA384,
 * 4 SHA512, 5 MD2, 6 MD4, 7 MD5, 8 RIPEMD160, 9 MD5SHA1 (both hashes joined), 10 to 16 the HMACs
 * of MD5, SHA1, SHA224, SHA256, SHA384, SHA512 and RIPEMD160, 17 to 20 SHA3-224 to SHA3-512,
 * 21 SHA512/224 and 22 SHA512/256. The message is set with setKey (or hashed in blocks with
 * digest), the HMAC key with setIv. When encoding is on, results are base64 text. MD4 and RIPEMD160
 * are not available here and fail with code 101.
 */
class DigestEngine {

    /**
     * The index is the algorithm number. The order must match the numbering in the class comment
     * and the range 10 to 16 in isHmac. Entry 9 is not a lookup name; newDigests handles it.
     */
    private static final String[] NAMES = {
        "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD2", "MD4", "MD5", "RIPEMD160", "MD5SHA1",
        "HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacRIPEMD160",
        "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512", "SHA-512/224", "SHA-512/256" };

    /** Set while the owner sets its defaults; no events are fired then. */
    public boolean configuring = false;

    private final DigestEvents events;
    private int algorithm = 2;
    private boolean encode = true;
    private String provider = "";
    private byte[] message = new byte[0];
    private byte[] hmacKey = new byte[0];
    /**
     * Null means the result has not been computed. A change of message, key, encoding or algorithm
     * sets it back to null.
     */
    private byte[] digestValue = null;
    private boolean active = false;
    private MessageDigest[] blockDigests = null;
    private Mac blockMac = null;
    private long blockBytes = 0;

    /**
     * @param events the receiver of the events
     * @param parent the object the events are raised for; the events name no source, so the
     *               receiver alone stands for it
     */
    DigestEngine(DigestEvents events, Object parent) {
        this.events = events;
    }

    /** Ends a block-by-block hash that is under way (false), without a result. */
    public void setActive(boolean value) {
        // Dropping the block state makes the next digest call start a fresh hash.
        if (!value) {
            blockDigests = null;
            blockMac = null;
            blockBytes = 0;
        }
        active = value;
    }

    public void setAlgorithm(int value) {
        // An out-of-range number is rejected before it can index NAMES, and the current algorithm
        // stays.
        if (value < 0 || value >= NAMES.length) {
            throw new ZlibFormatException(101, "Unsupported algorithm: " + value);
        }
        algorithm = value;
        // A block hash already under way with the old algorithm is abandoned.
        reset();
    }

    /** When set (the default), results are base64 text; otherwise raw bytes. */
    public void setHmacEnabled(boolean value) {
        encode = value;
        // A cached result is in the old form, so it is dropped.
        digestValue = null;
    }

    /** The name of the security provider to use; empty for the platform's default. */
    public void setProvider(String value) {
        provider = value == null ? "" : value;
    }

    /** The message to hash. */
    public void setKey(byte[] value) {
        message = value == null ? new byte[0] : value;
        digestValue = null;
    }

    /** The HMAC key. */
    public void setIv(byte[] value) {
        hmacKey = value == null ? new byte[0] : value;
        digestValue = null;
    }

    /** The charset of text messages. */
    public String getEncoding() {
        return "UTF-8";
    }

    /** Forgets the result and any block-by-block hash under way; the message and key stay. */
    public void reset() {
        digestValue = null;
        setActive(false);
    }

    /** The hash of the message (computed on first use after a change). */
    public byte[] getDigest() {
        if (digestValue == null) {
            digestValue = output(hashAll(message));
            // Progress fires only when the hash is computed, not when a cached result is returned.
            progress(message.length);
        }
        // A copy is returned so callers cannot alter the cached result.
        return digestValue.clone();
    }

    /** The hash of the text (in the engine's charset), as base64 when encoding is on. */
    public String process(String text) {
        // The text replaces the current message.
        setKey(text.getBytes(StandardCharsets.UTF_8));
        return ByteUtils.bytesToString(getDigest());
    }

    /**
     * Adds data to a block-by-block hash; with last set it ends the hash and returns the result,
     * otherwise an empty array.
     */
    public byte[] digest(byte[] data, boolean last) {
        // The first call after a reset or a finished hash starts new digests with the current
        // algorithm and provider. If starting fails, active stays false.
        if (!active) {
            startBlocks();
            active = true;
        }
        // Null data adds nothing, so digest(null, true) just ends the hash.
        if (data != null) {
            if (blockMac != null) {
                blockMac.update(data);
            } else {
                // MD5SHA1 runs two digests, and each one is fed the same data.
                for (MessageDigest d : blockDigests) {
                    d.update(data);
                }
            }
            blockBytes += data.length;
        }
        if (!last) {
            return new byte[0];
        }
        byte[] result = blockMac != null ? blockMac.doFinal() : finish(blockDigests);
        // The total is read here because setActive(false) sets blockBytes back to zero.
        long total = blockBytes;
        setActive(false);
        // The block result also becomes the cached result that getDigest returns until the next
        // change.
        digestValue = output(result);
        progress(total);
        return digestValue.clone();
    }

    private byte[] output(byte[] hash) {
        return encode ? Base64.getEncoder().encode(hash) : hash;
    }

    private void progress(long bytes) {
        if (!configuring && events != null) {
            // The percentage is always 100, since progress is reported only once a hash is
            // finished.
            events.onProgress(bytes, 100);
        }
    }

    private boolean isHmac() {
        return algorithm >= 10 && algorithm <= 16;
    }

    private void startBlocks() {
        try {
            if (isHmac()) {
                blockMac = newMac();
            } else {
                blockDigests = newDigests();
            }
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    private byte[] hashAll(byte[] data) {
        try {
            if (isHmac()) {
                return newMac().doFinal(data);
            }
            MessageDigest[] digests = newDigests();
            for (MessageDigest d : digests) {
                d.update(data);
            }
            return finish(digests);
        } catch (GeneralSecurityException e) {
            throw fail(e);
        }
    }

    private static byte[] finish(MessageDigest[] digests) {
        // Results are joined in digest order. For MD5SHA1 that is 16 MD5 bytes then 20 SHA-1
        // bytes, 36 bytes in all, or 48 base64 characters.
        byte[][] parts = new byte[digests.length][];
        int length = 0;
        for (int i = 0; i < digests.length; i++) {
            parts[i] = digests[i].digest();
            length += parts[i].length;
        }
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    private MessageDigest[] newDigests() throws GeneralSecurityException {
        if (algorithm == 9) {
            return new MessageDigest[] { digest("MD5"), digest("SHA-1") };
        }
        return new MessageDigest[] { digest(NAMES[algorithm]) };
    }

    private MessageDigest digest(String name) throws GeneralSecurityException {
        // A named provider that is not installed raises a GeneralSecurityException, which is
        // reported as code 101.
        return provider.isEmpty() ? MessageDigest.getInstance(name) : MessageDigest.getInstance(name, provider);
    }

    private Mac newMac() throws GeneralSecurityException {
        String name = NAMES[algorithm];
        Mac mac = provider.isEmpty() ? Mac.getInstance(name) : Mac.getInstance(name, provider);
        // HMAC allows an empty key, SecretKeySpec does not; a zero byte gives the same HMAC.
        mac.init(new SecretKeySpec(hmacKey.length == 0 ? new byte[1] : hmacKey, name));
        return mac;
    }

    private ZlibFormatException fail(GeneralSecurityException e) {
        // The status event fires here, before the caller throws the returned exception. It does
        // not fire while configuring.
        String message = "Unsupported algorithm " + NAMES[algorithm] + ": " + ZlibFormatException.describe(e);
        if (!configuring && events != null) {
            events.onStatus(101, message);
        }
        return new ZlibFormatException(101, message);
    }
}
