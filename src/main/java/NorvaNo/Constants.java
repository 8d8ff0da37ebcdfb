package NorvaNo;

/**
 * Process-wide constants and switches shared by the protocol, codec and crypto classes.
 */
public class Constants {

  /** The shared empty byte array, the default of byte fields that hold no data yet. */
  public static final byte[] EMPTY_BYTES = new byte[0];

  /** Platform id of a desktop or server JVM (see ByteUtils.isPlatform). */
  public static final int PLATFORM_DESKTOP = 0;

  /**
   * True when only FIPS-approved algorithms may be used (set through the "UseFIPSCompliantAPI"
   * setting); ISAAC, RC4 and the SSL 3.0 and local TLS PRFs refuse to run then.
   */
  public static volatile boolean fipsMode = false;

  /**
   * True when export-grade (short) keys are allowed: the 64-bit-block cipher then accepts keys
   * from 40 bits instead of 112.
   */
  public static volatile boolean exportGradeKeys = false;

  /**
   * No instances are made: the class only holds static fields. The two switches are volatile, so a
   * change made on one thread is seen by every other thread.
   */
  private Constants() {
  }
}
