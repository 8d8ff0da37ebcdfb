/*
 * Fills a buffer of RandBytesLength random bytes from a selectable generator and returns it in a
 * chosen encoding. Changing the algorithm or adding seed bytes marks the generator uninitialized,
 * and the next generate call rebuilds it from the collected seed before drawing bytes. Property
 * requests cover the output encoding, the FIPS switch, a dump of the RC4 state and clearing
 * RngProvider instances.
 */
package NorvaNo;

import java.util.Random;

public class RandBytesGenerator extends ComponentBase {

  private int algorithm;

  private int max;

  private int min;

  private int randBytesLength;

  private StringValue seedSource = new StringValue();

  private ByteBuf randBuffer = new ByteBuf();

  private ByteBuf outputBuffer = new ByteBuf();

  private int counter;

  /**
   * 0 until initialize has run for the current algorithm, seed and FIPS setting; 1 afterwards.
   */
  private int initialized;

  private IsaacRandom isaac;

  private Rc4Random rc4;

  private RngProvider rng;

  /**
   * Generator for algorithm 2, created with its seed in initialize.
   */
  Random random;

  private Marker output = null;

  private int outputEncoding;

  public RandBytesGenerator(Object output, Object serviceConfig) {
    super(serviceConfig);
    if (output instanceof Marker)
      this.output = (Marker) output;
    reset();
    outputEncoding = 0;
  }

  public void setAlgorithm(int algorithm) {
    // Only a real change forces re-initialization, so setting the same value keeps the current
    // generator state.
    if (this.algorithm != algorithm) {
      markUninitialized();
      this.algorithm = algorithm;
    }
  }

  public void setMax(int max) {
    this.max = max;
  }

  public void setMin(int min) {
    this.min = min;
  }

  public void setRandBytesLength(int randBytesLength) {
    this.randBytesLength = randBytesLength;
  }

  /**
   * Seed bytes accumulate across calls until reset, and each call forces the generator to be
   * rebuilt on the next generate.
   */
  public void addSeed(byte[] seed) {
    markUninitialized();
    seedSource.append(seed);
  }

  /**
   * Encodes the last generated bytes with outputEncoding; before any generate call the buffer is
   * empty, because reset clears it.
   */
  public byte[] getOutput() {
    outputBuffer.clear();
    outputBuffer
        .setBytes(EncodingUtil.encodeBytes(outputEncoding, randBuffer
            .getBytes(), 0, randBuffer.length()));
    return outputBuffer.getBytes();
  }

  public void generate() {
    if (randBytesLength < 0)
      throw new ZlibFormatException(
          105,
          "RandBytesLength must not be negative.");
    // Initialization is lazy, so a min that is not below max only fails here, with code 105, on
    // the first generate.
    if (initialized == 0) {
      initialize();
      initialized = 1;
    }
    // The buffer is resized to the requested length, 16 by default, and then fully overwritten by
    // the selected generator.
    if (randBuffer.length() != randBytesLength)
      randBuffer.setLength(randBytesLength);
    byte data[] = randBuffer.getBytes();
    // Algorithm 0 is ISAAC, 2 is java.util.Random, 3 is RngProvider and 4 is RC4; 1 and any other
    // value are rejected with code 101.
    switch (algorithm) {
      case 0: // '\0'
        if (Constants.fipsMode)
          throw new ZlibFormatException(
              "ISAAC is not supported in FIPS compliant mode.");
        isaac.nextBytes(data);
        randBuffer.setBytes(data);
        break;

      case 1: // '\001'
        throw new ZlibFormatException(
            101,
            "Unsupported algorithm.");

      case 2: // '\002'
        random.nextBytes(data);
        randBuffer.setBytes(data);
        break;

      case 3: // '\003'
        rng.nextBytes(data, 0, data.length);
        randBuffer.setBytes(data);
        break;

      case 4: // '\004'
        if (Constants.fipsMode)
          throw new ZlibFormatException(
              "RC4Random is not supported in FIPS compliant mode.");
        rc4.nextBytes(data);
        randBuffer.setBytes(data);
        break;

      default:
        throw new ZlibFormatException(
            101,
            "Unsupported algorithm.");
    }
  }

  @Override
  protected String getProperty(PropertyRequest cmd)
      throws ZlibFormatException {
    // A get returns the RC4 state table encoded as text; a set with this name changes nothing.
    if (cmd.is("RC4SArray")) {
      if (cmd.isGet()) {
        StringValue bs = new StringValue();
        writeRc4Output(bs);
        return bs.asString() + "";
      }
    } else if (cmd.is("OutputEncoding")) {
      if (cmd.isGet()) {
        return "" + outputEncoding;
      }
      outputEncoding = cmd.getInt();
    } else if (cmd.is("UseFIPSCompliantAPI")) {
      if (cmd.isGet()) {
        return super.getProperty(cmd);
      }
      // A FIPS change is passed to the base class and forces a rebuild, because initialize refuses
      // every algorithm but 3 under FIPS.
      if (Constants.fipsMode != cmd.getBoolean()) {
        super.getProperty(cmd);
        initialized = 0;
      }
    } else if (cmd.is("ClearMyCryptoRND")
        && cmd.getBoolean())
      RngProvider.clearInstances();
    else
      return super.getProperty(cmd);
    return "";
  }

  protected void reset() throws ZlibFormatException {
    markUninitialized();
    max = 100;
    min = 0;
    seedSource.clear();
    randBytesLength = 16;
    counter = 0;
    randBuffer.clear();
  }

  /**
   * Gives initialize a fixed default integer seed when no seed bytes were added.
   */
  private void seedIfEmpty() {
    if (seedSource.length() <= 0) {
      EncodingUtil.writeIntValue(seedSource, 256);
    }
  }

  private void initialize() {
    if (min >= max)
      throw new ZlibFormatException(
          105,
          "Min must be less than max.");
    seedIfEmpty();
    if (Constants.fipsMode && algorithm != 3)
      throw new ZlibFormatException(
          "FIPS does not support this algorithm.");
    // ISAAC takes the raw seed bytes. Algorithm 2 uses the seed's int value when it is nonzero,
    // otherwise a long built from all the seed bytes. Algorithms 1 and 3 start an RngProvider, and
    // 4 keys RC4.
    if (algorithm == 0) {
      if (isaac == null)
        isaac = new IsaacRandom();
      isaac.setSeed(seedSource.toByteArray());
    } else if (algorithm == 2)
      random = new Random(seedSource.intValue() != 0 ? seedSource
          .intValue() : ByteConverter.toLong(seedSource.toByteArray(), 0,
          seedSource.length()));
    else if (algorithm == 3 || algorithm == 1) {
      rng = new RngProvider();
      rng.init("rng", seedSource.toByteArray());
    } else if (algorithm == 4) {
      rc4 = new Rc4Random();
      rc4.setKey(seedSource.toByteArray());
    }
  }

  private void markUninitialized() {
    initialized = 0;
  }

  /**
   * For algorithm 4 only, writes the 256-entry RC4 state with each int masked to its low byte.
   * Before initialization, a temporary generator keyed with the current seed supplies the table,
   * so the live generator is left untouched.
   */
  private void writeRc4Output(StringValue bs) {
    if (Constants.fipsMode)
      throw new ZlibFormatException(
          "RC4Random is not supported in FIPS compliant mode.");
    if (algorithm == 4) {
      int sarray[] = null;
      Rc4Random rc4 = new Rc4Random();
      if (initialized == 0) {
        rc4.setKey(seedSource.toByteArray());
        sarray = rc4.getSArray();
      } else {
        sarray = this.rc4.getSArray();
      }
      if (sarray != null) {
        byte b[] = new byte[256];

        for (int i = 0; i < 256; i++)
          b[i] = (byte) (sarray[i] & 255);
        EncodingUtil.writeEncodedBytes(b, 256, bs);
      }
    }
  }
}
