/*
 * Answers @@ROWCOUNT, ignoring case, from the connection's last result. It returns null when there
 * is no argument, no connection, no last result, a negative count, or any other variable name.
 */
package NorvaNo;

class RowCountVariable extends SqlFunction {
   public RowCountVariable() {
      super("SYSTEM_VARIABLE", 4, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext varCtx, Object[] args) throws Exception {
      if (args != null && args.length > 0) {
         ExecutionResult src = null;
         if (varCtx != null) {
            HttpConnection conn = (HttpConnection) varCtx.getConnection();
            if (conn != null)
               src = conn.getLastResult();
         }
         String varName = (String) args[0];
         if (varName.equalsIgnoreCase("@@ROWCOUNT")) {
            int rc = src != null ? src.getRowCount() : -1;
            return rc > -1 ? rc : null;
         }
      }
      return null;
   }
}
