package NorvaNo;

/**
 * AES decryption in the given mode and padding.
 */
class AesDecryptor extends JceBlockCipher {

  /** @param blockSize the block size in bits (128) */
  AesDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) throws AuthException {
    // The arguments match AesEncryptor's except the last one, which is 1 here.
    super("AES", 128, key, iv, mode, padding, blockSize, blockSize, 1);
  }
}
