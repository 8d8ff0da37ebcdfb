package NorvaNo;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform's cryptographically strong generator, one shared instance a name; seed bytes add
 * to its entropy rather than replace it.
 */
class RngProvider {

  private static final Map<String, SecureRandom> INSTANCES = new HashMap<String, SecureRandom>();

  private SecureRandom random;

  /** Takes the generator of the name (making it on first use) and adds the seed to it. */
  public void init(String name, byte[] seed) {
    // The map is shared by every provider, so lookup and creation happen in one locked step. Two
    // threads asking for a new name get the same generator.
    synchronized (INSTANCES) {
      random = INSTANCES.get(name);
      if (random == null) {
        random = new SecureRandom();
        INSTANCES.put(name, random);
      }
    }
    // Null or empty seeds are skipped.
    if (seed != null && seed.length > 0) {
      random.setSeed(seed);
    }
  }

  /**
   * init must run first. out must have room for length bytes from offset.
   */
  public void nextBytes(byte[] out, int offset, int length) {
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    System.arraycopy(bytes, 0, out, offset, length);
  }

  /** Drops the shared generators; the next init makes new ones. */
  public static void clearInstances() {
    synchronized (INSTANCES) {
      INSTANCES.clear();
    }
  }
}
