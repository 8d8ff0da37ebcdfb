package NorvaNo;

/**
 * A range of legal key or block sizes in bits: min to max in steps of step (0: only min and max).
 */
public class SizeRange {

  private final int min;
  private final int max;
  /**
   * With step 0 only min and max are legal; nothing here checks that min is at most max.
   */
  private final int step;

  public SizeRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  public int getStep() {
    return step;
  }
}
