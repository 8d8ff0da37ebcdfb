package NorvaNo;

/**
 * Block cipher with 8-byte blocks whose key is expanded into 52 short subkeys; which expansion is
 * used depends on the direction the block function runs in.
 */
class ShortKeyCipher extends BlockCipherBase {

    private short[] subkeys;

    ShortKeyCipher(byte[] key, byte[] iv, int direction, int paddingType,int blockSize) {
        super(iv, 8, 8, direction,paddingType,blockSize);
        subkeys = new short[52];
        // A forward-running block function (encrypting, or modes 3 and 4 and counter mode) takes
        // the encryption key schedule; decrypting in CBC and ECB takes the decryption schedule.
        if (runsForward()) {
            CipherCore.expandEncryptKey(key, subkeys);
        } else {
            CipherCore.expandDecryptKey(key, subkeys);
        }
    }

    @Override
    protected void processBlock() throws Exception {
        CipherCore.crypt(block, subkeys);
    }

}
