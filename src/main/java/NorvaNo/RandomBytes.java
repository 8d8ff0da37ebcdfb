package NorvaNo;

import java.security.SecureRandom;

/**
 * Random bytes for keys and IVs, from the platform's cryptographically strong generator.
 */
class RandomBytes {

  private static final SecureRandom RANDOM = new SecureRandom();

  private RandomBytes() {
  }

  /**
   * A count of 0 gives an empty array; a negative count fails with NegativeArraySizeException.
   */
  static byte[] generate(int count) {
    byte[] out = new byte[count];
    RANDOM.nextBytes(out);
    return out;
  }
}
