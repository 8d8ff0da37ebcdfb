/*
 * Executor that flags a bulk cursor's properties with ExecutedFromTopOfChain before delegating to
 * the base executor; a null cursor or null properties skip the flag.
 */
package NorvaNo;

public class TopOfChainExecutor
    extends ExecutorBase {


  public TopOfChainExecutor(ConnectionBase connection, Session session) {
    super(connection, session);
  }

  @Override
  public Result execute(BulkCursor bulk, Parameters params,
                          int currentState) throws Exception {
    if (bulk != null && bulk.getProperties() != null) {
      bulk.getProperties().put("ExecutedFromTopOfChain", true);
    }
    return super.execute(bulk, params, currentState);
  }

}
