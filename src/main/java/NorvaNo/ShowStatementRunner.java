/*
 * Runs SHOW statements. runStatement wraps the runner's context in a fresh ParameterSet and
 * ParameterScope and hands them to a ShowDispatcher. The dispatcher then executes the request
 * against the connection and writes its rows to the sink.
 */
package NorvaNo;

import java.util.List;

public final class ShowStatementRunner extends StatementRunnerBase {
   public ShowStatementRunner(StatementSettings settings, StatementEnvironment environment, List<Exception> errors) {
      super(settings, environment, errors);
   }

   @Override
   public void runStatement(ClauseBase request, ResultSink sink) {
      ParameterSet showParams = new ParameterSet(null, this.context);
      ParameterScope scope = new ParameterScope(showParams, this.context);
      ShowDispatcher dispatcher = new ShowDispatcher(scope, this.context);
      // The cast requires the request to be a QueryBuilder. Any other ClauseBase fails here with
      // ClassCastException.
      dispatcher.run((QueryBuilder)request, super.connection, sink);
   }

   @Override
   protected boolean accepts(ClauseBase statement) {
      return isSupported(statement);
   }
}
