package NorvaNo;

/**
 * A {@link RequestDecorator} that is active only while its task has not finished.
 */
class RequestGuard extends RequestDecorator implements Abortable {
  private RequestTask requestTask;

  public RequestGuard(Request req) { super(req); }

  /**
   * Optional.  Sets the {@link NorvaNo.RequestTask} for this instance to monitor for completion.
   */
  public void setTask(RequestTask req) {
    requestTask = req;
  }

  /**
   * No task set means never active. Once the task reports done, the guard stays inactive.
   */
  @Override protected boolean isActive() { 
    return requestTask != null && !requestTask.isDone();
  }
}
