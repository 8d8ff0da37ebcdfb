package NorvaNo;

/**
 * XXTEA encryption (128-bit key, blocks of two or more 32-bit words) in the given mode and
 * padding.
 */
class EncryptTransform extends BlockCipherBase {

  /**
   * The 128-bit key as four 32-bit words, filled once by expandKey.
   */
  private final int[] keyWords = new int[4];

  /**
   * @param blockSize    the block size in bytes
   * @param feedbackSize the feedback segment in bits (OFB, CFB)
   */
  EncryptTransform(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackSize)
      throws AuthException {
    this(key, iv, mode, padding, blockSize, feedbackSize, 0);
  }

  /** @param direction 0 to encrypt, 1 to decrypt */
  protected EncryptTransform(byte[] key, byte[] iv, int mode, int padding, int blockSize,
      int feedbackSize, int direction) throws AuthException {
    // feedbackSize comes in bits and is passed on in bytes, so 64 gives 8; the block size is
    // checked before the base sees it.
    super(iv, checkBlockSize(blockSize), feedbackSize / 8, mode, padding, direction);
    BlockTransform.expandKey(key, keyWords);
  }

  private static int checkBlockSize(int blockSize) throws AuthException {
    // Whole 32-bit words, at least two: 8, 12 and 16 pass; 4 and 10 fail.
    if (blockSize < 8 || blockSize % 4 != 0) {
      throw new AuthException("Block size is not valid for this algorithm.");
    }
    return blockSize;
  }

  @Override
  protected void processBlock() {
    if (runsForward()) {
      BlockTransform.xxteaEncrypt(block, keyWords);
    } else {
      BlockTransform.xxteaDecrypt(block, keyWords);
    }
  }
}
