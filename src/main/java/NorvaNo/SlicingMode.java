package NorvaNo;

/**
 * SlicingMode keeps the slicing settings, be they restricted or
 * evaluative.
 */
public class SlicingMode {
  /**
   * A value of -1 means no count applies, which is the case for None, Ultimate and TimeSpan.
   */
  private int sliceCount = -1; // Slice count for slicing types RestrictedIn, EvaluativeIn or Vertical
  private SlicingType mode = SlicingType.None;

  public SlicingMode (SlicingType slicingType) {
    this(slicingType, -1);
  }
  public SlicingMode (SlicingType slicingType, int sliceCount) {
    if (slicingType == SlicingType.RestrictedIn || slicingType == SlicingType.Vertical) {
      this.sliceCount = sliceCount;
      // A count of zero or less for RestrictedIn or Vertical becomes 1.
      if (this.sliceCount <= 0) {
        this.sliceCount = 1;
      }
    } else if (slicingType == SlicingType.EvaluativeIn) {
      this.sliceCount = sliceCount;
      // EvaluativeIn with a single slice is stored as RestrictedIn, so equals and isEvaluative
      // compare it as restricted.
      if (this.sliceCount == 1) {
        slicingType = SlicingType.RestrictedIn;
      }
    }
    this.mode = slicingType;

    // The check runs after the fields are assigned, so a TimeSpan is rejected only after the
    // object has been built.
    checkSlicingType(slicingType);
  }
  protected void checkSlicingType(SlicingType slicingType) {
    // TimeSpan must be represented by TimeSpanSlicingMode.
    if (slicingType == SlicingType.TimeSpan) {
      throw new RuntimeException("Slicing type cannot be Restriction.TimeSpan in the SlicingMode instance. " +
                               "You need to create an instance of TimeSpanSlicingMode instead.");
    }
  }

  /**
   *   RestrictedIn, EvaluativeIn, Ultimate, Vertical,
   */
  public boolean isSliced() {
    return mode != SlicingType.None;
  }
  public boolean isRestricted() {
    // EvaluativeIn also counts as restricted.
    return mode == SlicingType.RestrictedIn || mode == SlicingType.EvaluativeIn;
  }
  public boolean isEvaluative() {
    return mode == SlicingType.EvaluativeIn;
  }
  public boolean isVertical() {
    return mode == SlicingType.Vertical;
  }

  public int getSliceCount() {
    return sliceCount;
  }

  @Override
  public String toString() {
    return "<SlicingMode:" + mode + "(" + sliceCount + ")>";
  }

  /**
   * Checks if another SlicingMode object is of the same type and have the same slice count.
   */
  @Override
  public boolean equals(Object o) {
    // hashCode is not overridden, so equal instances can still hash differently.
    return o instanceof SlicingMode && ((SlicingMode) o).mode == this.mode && ((SlicingMode) o).sliceCount == this.sliceCount;
  }

  /**
   * Slicing types
   */
  public enum SlicingType {
    None,
    RestrictedIn,
    EvaluativeIn,
    Ultimate,
    Vertical,
    TimeSpan
  }
}
