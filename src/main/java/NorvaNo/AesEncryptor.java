package NorvaNo;

/**
 * AES encryption in the given mode and padding.
 */
class AesEncryptor extends JceBlockCipher {

  /** @param blockSize the block size in bits (128) */
  AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws AuthException {
    // The arguments match AesDecryptor's except the last one, which is 0 here.
    super("AES", 128, key, iv, mode, padding, blockSize, blockSize, 0);
  }
}
