package NorvaNo;

/**
 * Random bytes from the RC4 key stream of a key.
 */
class Rc4Random {

  private final int[] s = new int[256];
  private int i;
  private int j;

  /** Sets up the state from the key (1 to 256 bytes). */
  public void setKey(byte[] key) {
    // An empty key would make k % key.length divide by zero.
    if (key == null || key.length == 0) {
      throw new ZlibFormatException(105, "The RC4 key must not be empty.");
    }
    for (int k = 0; k < 256; k++) {
      s[k] = k;
    }
    int jj = 0;
    for (int k = 0; k < 256; k++) {
      // Key bytes are taken unsigned and repeated in turn. With more than 256 bytes, only the
      // first 256 are used.
      jj = (jj + s[k] + (key[k % key.length] & 0xFF)) & 255;
      int t = s[k];
      s[k] = s[jj];
      s[jj] = t;
    }
    // The stream indexes restart at 0 for every new key.
    i = 0;
    j = 0;
  }

  public void nextBytes(byte[] out) {
    for (int k = 0; k < out.length; k++) {
      i = (i + 1) & 255;
      j = (j + s[i]) & 255;
      int t = s[i];
      s[i] = s[j];
      s[j] = t;
      out[k] = (byte) s[(s[i] + s[j]) & 255];
    }
  }

  /** A copy of the 256-entry state. */
  public int[] getSArray() {
    return s.clone();
  }
}
