package NorvaNo;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A BlockCipherBase whose block function is a JDK cipher (AES or RC2) run one block at a time in
 * ECB without padding; the mode and padding are this package's.
 */
abstract class JceBlockCipher extends BlockCipherBase {

  private final Cipher cipher;

  /**
   * @param algorithm          "AES" or "RC2" (for RC2 the effective key length is the key length)
   * @param algorithmBlockBits the algorithm's block size in bits
   * @param blockBits          the block size asked for, which must be the algorithm's
   * @param feedbackBits       the feedback segment in bits (OFB, CFB)
   * @param direction          0 to encrypt, 1 to decrypt
   */
  protected JceBlockCipher(String algorithm, int algorithmBlockBits, byte[] key, byte[] iv,
      int mode, int padding, int blockBits, int feedbackBits, int direction) throws AuthException {
    // Sizes go to the base in bytes: a 128-bit block is 16 bytes, and 8-bit feedback is 1 byte.
    // Java runs super before these checks.
    super(iv, algorithmBlockBits / 8, feedbackBits / 8, mode, padding, direction);
    if (blockBits != algorithmBlockBits) {
      throw new AuthException("Block size is not valid for this algorithm.");
    }
    if (key == null) {
      throw new AuthException("The key is not set.");
    }
    try {
      cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
      // RC2's effective key bits follow the key: a 16-byte key gives 128.
      AlgorithmParameterSpec spec = "RC2".equals(algorithm) ? new RC2ParameterSpec(key.length * 8) : null;
      // The JDK mode follows runsForward(), not the direction argument as given.
      int opmode = runsForward() ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (spec == null) {
        cipher.init(opmode, new SecretKeySpec(key, algorithm));
      } else {
        cipher.init(opmode, new SecretKeySpec(key, algorithm), spec);
      }
    } catch (GeneralSecurityException e) {
      throw new AuthException("Cannot set up " + algorithm + ": " + ZlibFormatException.describe(e));
    }
  }

  @Override
  protected void processBlock() throws Exception {
    // This transforms exactly one full block in place, so the output length is blockSize.
    cipher.update(block, 0, blockSize, block, 0);
  }
}
