/*
 * Prepares and runs a stored procedure call. When the statement names a procedure, its parameters
 * come from the session's procedure-column metadata and are split into output parameters and a
 * return-value flag. For EXEC statements, each named argument is then matched to a parameter and
 * collected into the input lists. Without a named procedure, lookup is left to the base class.
 */
package NorvaNo;

import java.util.ArrayList;

class ProcedureOperation extends AbstractProcedureOperation
{
  
  @Override
  protected TableRef getProcedureTable() {
    if (statement.getProcedure() == null)
      return super.getProcedureTable();
    else
      return statement.getProcedure();
  }

  @Override
  public Result execute() throws Exception {
    return executeProcedure(statement, connection, options.getProperties());
  }


  @Override
  protected void loadParameters() throws Exception {
    // Clears any cached parameters so that the base class loads them again.
    if (statement.getProcedure() == null) {
      this.parameters = null;
      super.loadParameters();
    } else {
      prepare();
      // Metadata is fetched only while parameters is unset, so repeated calls reuse the first
      // lookup.
      if (this.parameters == null) {
        TableRef tableRef = getProcedureTable();
        try {
          String catalog = tableRef.getCatalog();
          String schema = tableRef.getSchema();
          String name = tableRef.getName();
          this.parameters = new ProcedureColumnList(getSession().getProcedureColumns(catalog, schema, name));
          outputParameters = new ProcedureColumnList();
          for (ProcedureParameter param : this.parameters.toArray()) {
            // A parameter named "*" with direction 1 is removed from the list and sets
            // hasReturnValue; other parameters with direction 1, 2 or 4 go to outputParameters.
            if ("*".equals(param.getName()) && param.getDirection() == 1) {
              this.parameters.remove(param);
              hasReturnValue = true;
            }
            else if (param.getDirection() == 1 || param.getDirection() == 4 || param.getDirection() == 2) {
              outputParameters.add(param);
            }
          }
        } catch (Exception e) {
          // Any metadata failure is rethrown in the STMT category.
          throw ExceptionHelper.asRsbExceptionWithCategory(e, ErrorCategory.STMT);
        }
        // Statements that are not EXEC calls stop here, leaving the input lists unset.
        if (statement == null || statement.getExecCall() == null || statement.getType() != StatementType.EXEC)
          return;
        inputParameters = new ProcedureColumnList();
        inputValues = new ArrayList<ColumnReference>();
        CloneableList expressions = statement.getExecCall().getExpressions();
        for (int i = 0; i < expressions.size(); i++) {
          ColumnRef expression = (ColumnRef)expressions.get(i);
          ColumnReference value = (ColumnReference)expression.getExpression();
          // Only named, non-lenient values are matched; all others are skipped.
          if (value.hasName() && !value.isLenient()) {
            // Tries the exact name first; then the text before "#" (for example "id#2" gives
            // "id"), an "@"-prefixed name with a second argument of 1, or the name with "@" added
            // ("count" gives "@count").
            ProcedureParameter param = findParameter(expression.getName(), 0);
            if (param == null) {
              int index = expression.getName() == null ? -1 : expression.getName().indexOf("#");
              if (index > -1) {
                param = findParameter(expression.getName().substring(0, index), 0);
              } else if (StringUtil.startsWith(expression.getName(), "@")) {
                param = findParameter(expression.getName(), 1);
              } else {
                param = findParameter("@" + expression.getName(), 0);
              } 
            } 
            if (param == null)
              throw ExceptionHelper.create(ErrorCategory.STMT, "The parameter '{0}' does not exist.", new Object[] { expression.getName() }); 
            inputParameters.add(param);
            inputValues.add(value);
          } 
        } 
      } 
    } 
  }
}
