/*
 * Factory for a block cipher with fixed defaults: 128-bit keys, and 64-bit blocks, IV and
 * feedback. The encryptors and decryptors it builds take the factory's current mode, padding,
 * block size and feedback size.
 */
package NorvaNo;

public class CipherPairFactory extends CipherSpecBase {

  private int blockSize = 0;

  /**
   * Sets up the default key, IV and block sizes.
   * 
   */
  public CipherPairFactory() {
    keySizes = new SizeRange[] { new SizeRange(128, 128, 0), };

    blockSizes = new SizeRange[] { new SizeRange(64, 64, 0) };

    // The IV length equals the block size, both in bits. setBlockSize later changes only
    // blockSize, not ivSize or blockSizes.
    ivSize = blockSize = 64;
    feedbackSize = 64;

    keySize = 128;

    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey() throws AuthException {
    // Sizes are in bits, so the default of 128 gives 16 random bytes.
    setKey(RandomBytes.generate(keySize / 8));
  }

  @Override
  public void generateIv() throws AuthException {
    setIv(RandomBytes.generate(ivSize / 8));
  }

  public void setBlockSize(int size) {
    blockSize = size;
  }

  @Override
  public CryptoTransform buildEncryptor(byte[] key, byte[] iv) throws AuthException {
    return new BlockEncryptor(key, iv, mode, padding, blockSize, feedbackSize);
  }

  @Override
  public CryptoTransform buildDecryptor(byte[] key, byte[] iv) throws AuthException {
    return new BlockDecryptor(key, iv, mode, padding, blockSize, feedbackSize);
  }
}

// end of class CipherPairFactory
