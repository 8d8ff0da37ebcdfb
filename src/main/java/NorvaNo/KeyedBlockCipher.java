/*
 * Block cipher that expands the key once into a four-int state and, for each block, runs the
 * forward or the inverse transform with the configured round count and mode.
 */
package NorvaNo;

class KeyedBlockCipher extends BlockCipherBase {
    private int[] state = new int[4];
    private int rounds = 32;
    private int mode = 0;

    KeyedBlockCipher(byte[] key, byte[] iv, int ivOffset, int roundsOffset, int rounds, int mode, int useBlowfish) {
        super(iv, 8, 8, ivOffset, roundsOffset, useBlowfish);
        BlockTransform.expandKey(key, state);
        this.rounds = rounds;
        this.mode = mode;
        // IV handling and padding are both switched on for every instance.
        usesIv = usesPadding = true;
    }

    @Override
    protected void processBlock() throws Exception {
        // Decrypting in CBC and ECB runs the inverse; encrypting and the modes 3 and 4 run forward.
        if (!runsForward())
            BlockTransform.decryptBlock(block, state, rounds, mode);
        else
            BlockTransform.encryptBlock(block, state, rounds, mode);
    }
}
