/*
 * Wraps a DigestEngine that hashes or HMACs data, exposing its settings and passing its status and
 * progress events to an optional DigestListener. Each setter or operation calls through to the
 * engine and rethrows the engine's checked ZlibFormatException as an unchecked
 * RestRuntimeException. Key and IV arrays are cloned before they are handed over, so later edits
 * to the caller's array do not reach the engine.
 */
package NorvaNo;

public class DigestWrapper implements DigestEvents {
    private DigestEngine engine = null;
    private DigestListener listener = null;

    public DigestWrapper() {
        this(null);
    }

    public DigestWrapper(DigestListener listener) {
        this(listener, null);
    }

    /**
     * The engine's owner defaults to this wrapper. Defaults are set while configuring is true
     * (inactive, algorithm 2, HMAC enabled), and the flag is cleared afterwards.
     */
    public DigestWrapper(DigestListener listener, Object parentObject) {
        this.listener = listener;
        try {
            engine = new DigestEngine(this, ((parentObject == null) ? this : parentObject));
            engine.configuring = true;
            engine.setActive(false);
            engine.setAlgorithm(2); // SHA256
            engine.setHmacEnabled(true);
            engine.setProvider("");
            engine.setKey(new byte[0]);
            engine.setIv(new byte[0]);
        } catch (ZlibFormatException e) {
        }
        engine.configuring = false;
    }

    // Selects the hash algorithm by its number.
    public void setAlgorithm(int value) {
        try {
            engine.setAlgorithm(value);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    /**
     * Matches names without regard to case and maps them, in the listed order, to the numbers 0 to
     * 22; for example, "hmacsha256" becomes 13. A null or unrecognised name throws
     * ZlibFormatException, which the catch turns into RestRuntimeException.
     */
    public void setAlgorithm(String key) {
        try {
            if (key == null)
                throw new ZlibFormatException("The Enum string value can't be null.");
            if (key.equalsIgnoreCase("SHA1")) {
                setAlgorithm(0);
            } else if (key.equalsIgnoreCase("SHA224")) {
                setAlgorithm(1);
            } else if (key.equalsIgnoreCase("SHA256")) {
                setAlgorithm(2);
            } else if (key.equalsIgnoreCase("SHA384")) {
                setAlgorithm(3);
            } else if (key.equalsIgnoreCase("SHA512")) {
                setAlgorithm(4);
            } else if (key.equalsIgnoreCase("MD2")) {
                setAlgorithm(5);
            } else if (key.equalsIgnoreCase("MD4")) {
                setAlgorithm(6);
            } else if (key.equalsIgnoreCase("MD5")) {
                setAlgorithm(7);
            } else if (key.equalsIgnoreCase("RIPEMD160")) {
                setAlgorithm(8);
            } else if (key.equalsIgnoreCase("MD5SHA1")) {
                setAlgorithm(9);
            } else if (key.equalsIgnoreCase("HMACMD5")) {
                setAlgorithm(10);
            } else if (key.equalsIgnoreCase("HMACSHA1")) {
                setAlgorithm(11);
            } else if (key.equalsIgnoreCase("HMACSHA224")) {
                setAlgorithm(12);
            } else if (key.equalsIgnoreCase("HMACSHA256")) {
                setAlgorithm(13);
            } else if (key.equalsIgnoreCase("HMACSHA384")) {
                setAlgorithm(14);
            } else if (key.equalsIgnoreCase("HMACSHA512")) {
                setAlgorithm(15);
            } else if (key.equalsIgnoreCase("HMACRIPEMD160")) {
                setAlgorithm(16);
            } else if (key.equalsIgnoreCase("SHA3_224")) {
                setAlgorithm(17);
            } else if (key.equalsIgnoreCase("SHA3_256")) {
                setAlgorithm(18);
            } else if (key.equalsIgnoreCase("SHA3_384")) {
                setAlgorithm(19);
            } else if (key.equalsIgnoreCase("SHA3_512")) {
                setAlgorithm(20);
            } else if (key.equalsIgnoreCase("SHA512_224")) {
                setAlgorithm(21);
            } else if (key.equalsIgnoreCase("SHA512_256")) {
                setAlgorithm(22);
            } else
                throw new ZlibFormatException("The Enum string value '" + key + "' is invalid.");
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void setHmacEnabled(boolean value) {
        try {
            engine.setHmacEnabled(value);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public byte[] getDigest() {
        return engine.getDigest();
    }

    // The engine receives a copy of the key.
    public void setKey(byte[] value) {
        try {
            // A null key is passed on as null rather than cloned.
            engine.setKey((value != null) ? ((byte[]) value.clone()) : null);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void update(byte[] data, int data_offset, int data_length) {
        try {
            engine.setKey(ByteUtils.subArray(data, data_offset, data_length));
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    // Sets the key from text, using the engine's encoding.
    public void setKeyText(String value) {
        try {
            engine.setKey(ByteUtils.toBytes(value, engine.getEncoding()));
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void setIv(byte[] value) {
        try {
            // Cloned like the key, so the caller may reuse its array; null passes through.
            engine.setIv((value != null) ? ((byte[]) value.clone()) : null);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public void reset() {
        try {
            // The wrapper keeps no state of its own beyond the engine and the listener, so
            // resetting is left entirely to the engine.
            engine.reset();
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public String digestString(String text) {
        try {
            // The string result, and how the text is turned into bytes, both come from the
            // engine's process call.
            return engine.process(text);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    public byte[] digest(byte[] data, boolean use_binary) {
        try {
            return engine.digest(data, use_binary);
        } catch (ZlibFormatException e) {
            throw new RestRuntimeException(e);
        }
    }

    /**
     * Status and progress events reach the listener when one is set and are otherwise ignored.
     */
    @Override
    public void onStatus(int flags, String message) {
        if (listener != null) listener.onStatus(flags, message);
    }

    @Override
    public void onProgress(long fd, int fds) {
        if (listener != null) listener.onProgress(fd, fds);
    }
}
