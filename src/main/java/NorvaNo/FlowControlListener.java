package NorvaNo;

/**
 * Simple callback interface for receiving Window Update notifications.
 */
public interface FlowControlListener {

  /**
   * Callback method for receiving window update increment notifications.
   *
   * @param increment
   *          The window size increment.
   */
  public void onWindowUpdate(int increment);

}
