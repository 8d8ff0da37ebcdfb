/*
 * Runs an upsert statement without batching. After execution, it labels the operation UPSERT with
 * code 8 when upserts are enabled and an upsert query exists.
 */
package NorvaNo;

/**
 * Handler for UPSERT command.
 */
class UpsertCommand extends CommandBase {

  @Override
  public void afterExecute() throws Exception {
    super.afterExecute();

    if (upsertEnabled == true && statement.getUpsertQuery() != null)
      setOperation(8, "UPSERT");
  }

  @Override
  public void process() throws Exception {
    if (connection.isClosed() == false) {
      prepare();
      if (hasResult()) {
        result = fetchResult();
      }
    }
  }
  
  @Override
  protected boolean supportsBatch() {
    return false;
  }
}
