package NorvaNo;

/**
 * AES over a whole input at a time: set the mode, padding, key, IV and input, then getOutput
 * gives the input encrypted, or, after decrypt(), the input decrypted. With zero padding the
 * trailing zero bytes are taken off the decrypted output.
 */
class AesEngine {

    private int mode = BlockCipherBase.MODE_CBC;
    private int padding = BlockCipherBase.PADDING_PKCS7;
    private byte[] key;
    private byte[] iv;
    private byte[] input = new byte[0];
    private byte[] output;

    public void setMode(int mode) {
        this.mode = mode;
        // Each setter drops the cached output, so the next getOutput encrypts again with the new
        // settings.
        output = null;
    }

    public void setPadding(int padding) {
        this.padding = padding;
        output = null;
    }

    public void setKey(byte[] key) {
        this.key = key;
        output = null;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
        output = null;
    }

    public void setInput(byte[] input) {
        this.input = input;
        output = null;
    }

    /** Decrypts the input; getOutput then gives the plain data. */
    public void decrypt() throws AuthException {
        byte[] plain = new AesDecryptor(key, iv, mode, padding, 128).transformFinal(input, 0, input.length);
        if (padding == BlockCipherBase.PADDING_ZEROS) {
            int end = plain.length;
            // Zero padding cannot be told apart from the data, so plain data that ends in zero
            // bytes loses those bytes too, and all-zero data becomes empty.
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            plain = ByteUtils.subArray(plain, 0, end);
        }
        output = plain;
    }

    /** The decrypted input after decrypt(), else the input encrypted. */
    public byte[] getOutput() throws AuthException {
        // Output set by decrypt is kept and returned until a setter clears it.
        if (output == null) {
            output = new AesEncryptor(key, iv, mode, padding, 128).transformFinal(input, 0, input.length);
        }
        // A copy is returned, so callers cannot change the cached output.
        return output.clone();
    }
}
