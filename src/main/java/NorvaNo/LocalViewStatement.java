/*
 * Runs a local-view statement by preparing it on the session and executing the prepared form with
 * the options and result sink, then reports which local-view action ran through the event sink.
 */
package NorvaNo;

class LocalViewStatement extends BaseConnector {
  
  @Override
  public void onExecuted() throws Exception {
    super.onExecuted();
    
    if (eventsEnabled) {
      // Stays "Unknown" unless the statement is a create, an alter, or a drop whose object type
      // matches LOCAL VIEW case-insensitively.
      String action = "Unknown";
      if (statement.getCreateView()!=null)
        action = "CREATE LOCAL VIEW";
      else if (statement.getAlterView()!=null)
        action = "ALTER LOCAL VIEW";
      else if (statement.getDrop()!=null && StringUtil.equalsIgnoreCase(statement.getDrop().getObjectType(), "LOCAL VIEW"))
        action = "DROP LOCAL VIEW";
      
      eventSink.fire(4096, action);
    }
    
  }
  
  @Override
  public Result execute() throws Exception {
    
    QueryRequest qr = new QueryRequest(statement, parameters, null, null);
    
    Session s = getSession();
    prepared = s.prepare(qr);
    
    return s.execute(prepared, options, resultSink);
    
  }
}
