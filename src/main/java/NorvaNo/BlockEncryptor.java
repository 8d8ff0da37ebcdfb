package NorvaNo;

/**
 * RC2 encryption (64-bit blocks, the effective key length being the key length) in the given mode
 * and padding.
 */
class BlockEncryptor extends JceBlockCipher {

  /** @param blockSize the block size in bits (64) */
  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws AuthException {
    // Without a feedback size, the segment is a whole block.
    this(key, iv, mode, padding, blockSize, blockSize);
  }

  /** @param feedbackSize the feedback segment in bits (OFB, CFB) */
  BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackSize)
      throws AuthException {
    // Differs from BlockDecryptor only in the last argument, 0 here and 1 there. Both sizes are
    // given in bits.
    super("RC2", 64, key, iv, mode, padding, blockSize, feedbackSize, 0);
  }
}
