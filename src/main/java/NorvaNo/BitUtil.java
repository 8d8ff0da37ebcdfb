/*
 * Extracts the upper 16 bits of an int, so 0x12345678 gives 0x1234.
 */
package NorvaNo;

public class BitUtil
{
  public static int getHighWord(int value)
  {
    return value >> 16 & 0xFFFF;
  }
}
