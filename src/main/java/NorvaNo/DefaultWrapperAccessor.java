package NorvaNo;

/**
 * The accessor of a plain wrapper: the wrapper it serves and whether it may change the object.
 */
class DefaultWrapperAccessor implements WrapperAccessor
{
  /**
   * Fixed at construction; neither field is reassigned afterwards.
   */
  final boolean readOnly;
  final BaseWrapper wrapper;

  DefaultWrapperAccessor(boolean readOnly, BaseWrapper wrapper) {
    this.readOnly = readOnly;
    this.wrapper = wrapper;
  }
}
