/*
 * Generates pseudo-random bytes from a seed. setSeed packs the seed bytes into rsl, and init folds
 * rsl into the mem state and runs isaac once, which overwrites rsl with 256 result words. nextInt
 * hands those words out from the last index down and calls isaac for a fresh batch when count
 * reaches zero; nextBytes splits each word into bytes, low byte first.
 */
package NorvaNo;

/**
 * The ISAAC random number generator (Bob Jenkins, 32-bit), seeded with up to 1024 bytes.
 */
class IsaacRandom {

  private static final int SIZE = 256;

  private final int[] mem = new int[SIZE];
  private final int[] rsl = new int[SIZE];
  private int a;
  private int b;
  private int c;
  private int count;

  IsaacRandom() {
    setSeed(new byte[0]);
  }

  /** Restarts the generator from the seed (read as little-endian 32-bit words). */
  public void setSeed(byte[] seed) {
    for (int i = 0; i < SIZE; i++) {
      rsl[i] = 0;
    }
    // Bytes past 1024 are ignored; byte i lands in word i/4 at bit 8*(i%4), so byte 5 sets bits 8
    // to 15 of rsl[1].
    for (int i = 0; i < Math.min(seed.length, SIZE * 4); i++) {
      rsl[i >> 2] |= (seed[i] & 0xFF) << (8 * (i & 3));
    }
    init();
  }

  public void nextBytes(byte[] out) {
    int i = 0;
    while (i < out.length) {
      int word = nextInt();
      // Bytes of the last word that do not fit in out are dropped, not kept for the next call.
      for (int k = 0; k < 4 && i < out.length; k++, i++) {
        out[i] = (byte) (word >>> (8 * k));
      }
    }
  }

  private int nextInt() {
    if (count == 0) {
      isaac();
      count = SIZE;
    }
    return rsl[--count];
  }

  private void init() {
    int[] s = new int[8];
    java.util.Arrays.fill(s, 0x9e3779b9);
    a = b = c = 0;
    for (int i = 0; i < 4; i++) {
      mix(s);
    }
    for (int pass = 0; pass < 2; pass++) {
      // The second pass folds the already mixed mem in again, so each seed word reaches every
      // entry of mem.
      int[] source = pass == 0 ? rsl : mem;
      for (int i = 0; i < SIZE; i += 8) {
        for (int k = 0; k < 8; k++) {
          s[k] += source[i + k];
        }
        mix(s);
        System.arraycopy(s, 0, mem, i, 8);
      }
    }
    isaac();
    count = SIZE;
  }

  private static void mix(int[] s) {
    s[0] ^= s[1] << 11;  s[3] += s[0]; s[1] += s[2];
    s[1] ^= s[2] >>> 2;  s[4] += s[1]; s[2] += s[3];
    s[2] ^= s[3] << 8;   s[5] += s[2]; s[3] += s[4];
    s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
    s[4] ^= s[5] << 10;  s[7] += s[4]; s[5] += s[6];
    s[5] ^= s[6] >>> 4;  s[0] += s[5]; s[6] += s[7];
    s[6] ^= s[7] << 8;   s[1] += s[6]; s[7] += s[0];
    s[7] ^= s[0] >>> 9;  s[2] += s[7]; s[0] += s[1];
  }

  private void isaac() {
    b += ++c;
    for (int i = 0; i < SIZE; i++) {
      int x = mem[i];
      switch (i & 3) {
        case 0:
          a ^= a << 13;
          break;
        case 1:
          a ^= a >>> 6;
          break;
        case 2:
          a ^= a << 2;
          break;
        default:
          a ^= a >>> 16;
          break;
      }
      a += mem[(i + 128) & 255];
      int y = mem[(x >>> 2) & 255] + a + b;
      mem[i] = y;
      b = mem[(y >>> 10) & 255] + x;
      rsl[i] = b;
    }
  }
}
