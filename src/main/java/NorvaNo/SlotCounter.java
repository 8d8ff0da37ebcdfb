/*
 * Counter holding a length and a slot array. reset zeroes the length and allocates ten new slots.
 */
package NorvaNo;

public class SlotCounter
{
  private int len = 0;
  private long[] slots = null;

  public SlotCounter()
  {
    reset();
  }

  public void reset()
  {
    len = 0;
    slots = new long[10];
  }
}
