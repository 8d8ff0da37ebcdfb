package NorvaNo;

/**
 * Wraps an object for a component: the object, the wrapper it belongs to (or null) and the
 * progress, 0 to 100, of the transfer it is part of. Subclasses say how the object is accessed.
 */
public abstract class BaseWrapper
{
  protected final BaseWrapper parent;
  protected final Object target;
  private int progress;

  public BaseWrapper(BaseWrapper parent, Object target) {
    this.parent = parent;
    this.target = target;
  }

  protected abstract WrapperAccessor createAccessor();

  /**
   * Records the progress, kept within 0 to 100; a wrapper inside another passes it on.
   */
  public void setProgress(int value) {
    progress = Math.max(0, Math.min(100, value));
    if (parent != null) parent.setProgress(progress);
  }
}
