package NorvaNo;

/**
 * One queued notice for a PollingWorker: its kind and its data.
 */
public class Notification
{
  private final int type;
  private final String data;

  /**
   * Both values are kept as given; neither is checked.
   */
  public Notification(int type, String data) {
    this.type = type;
    this.data = data;
  }

  public int getType() {
    return type;
  }

  public String getData() {
    return data;
  }
}
