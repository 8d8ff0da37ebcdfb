package NorvaNo;

import rssbus.RSBOperation;

/**
 * A request for the items of an operation (RSBContext.getFeed): the context it runs in, the
 * operation that asks, and the operation to run, by name or as an object.
 */
public class FeedRequest
{
  private final ContextBuilder context;
  private final String caller;
  private final String operationName;
  private final RSBOperation operation;

  public FeedRequest(ContextBuilder context, String caller, String operationName)
  {
    this.context = context;
    this.caller = caller;
    this.operationName = operationName;
    // Given by name, the request holds no operation object.
    this.operation = null;
  }

  public FeedRequest(ContextBuilder context, String caller, RSBOperation operation)
  {
    this.context = context;
    this.caller = caller;
    // An operation given as an object is named by its class. A null operation gives a null name.
    this.operationName = operation == null ? null : operation.getClass().getName();
    this.operation = operation;
  }

  public ContextBuilder getContext()
  {
    return context;
  }

  /** The operation that asks for the items. */
  public String getCaller()
  {
    return caller;
  }

  public String getOperationName()
  {
    return operationName;
  }

  /** The operation object, or null when the operation is given by name. */
  public RSBOperation getOperation()
  {
    return operation;
  }
}
