package NorvaNo;

/**
 * A symmetric algorithm with its settings: besides the key and block sizes of AbstractCipher, the
 * IV size and the feedback size (both in bits), the cipher mode (1 CBC, 2 ECB, 3 OFB, 4 CFB) and
 * the padding (1 none, 2 PKCS7, 3 zeros, 4 ANSI X.923, 5 ISO 10126) that its transforms use.
 */
public abstract class CipherSpecBase extends AbstractCipher {

  /**
   * Sizes are in bits; mode and padding take the numbers listed in the class comment.
   */
  protected int ivSize;
  protected int feedbackSize;
  protected int mode;
  protected int padding;

  public void setMode(int mode) {
    this.mode = mode;
  }
}
