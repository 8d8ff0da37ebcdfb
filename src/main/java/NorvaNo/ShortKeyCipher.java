package NorvaNo;

/**
 * Block cipher with 8-byte blocks whose key is expanded into 52 short subkeys; which expansion is
 * used depends on mode.
 */
class ShortKeyCipher extends BlockCipher {

    private short[] subkeys;

    ShortKeyCipher(byte[] key, byte[] iv, int direction, int paddingType,int blockSize) {
        super(iv, 8, 8, direction,paddingType,blockSize);
        subkeys = new short[52];
        // Modes 4 and 3 take the encryption key schedule; any other mode takes the decryption
        // schedule.
        if (mode == 4 || mode == 3) {
            CipherCore.expandEncryptKey(key, subkeys);
        } else {
            CipherCore.expandDecryptKey(key, subkeys);
        }
        ready =true;
        initialized = true;
    }

    @Override
    protected void process() throws Exception {
        CipherCore.crypt(buffer, subkeys);
    }

}
