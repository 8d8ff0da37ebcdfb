package NorvaNo;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import rssbus.RSBException;

/**
 * Provides a wrapper around a JDBC <b>CallableStatement</b>.
 * Gives access to the result sets and update counts of a stored procedure call
 * as well as to its OUT and return parameter values.
 */
public class CallableResultSet implements Result, ResultContainer {
  /* The executed statement, kept to move through its results and read OUT parameters. */
  protected CallableStatement statement = null;

  /* Decides when the OUT parameter values are read. */
  private ConnectionInfo mode;

  /* The result set currently being read, or null. */
  private JdbcRowSet currentResults = null;

  /**
   * The number of records processed (for an INSERT/UPDATE/DELETE), or -1
   */
  private int updateCount = -1;

  /* The connection wrapper used to read OUT parameter values. */
  private Target context;

  /**
   * Stays true, so every result set read here is marked as a first result.
   */
  private boolean firstResult = true;

  // The OUT, IN_OUT and return parameters of the call.
  private ProcedureParameter[] columns;

  /** The converter used to turn the result values into Java objects */
  private ValueConverter converter = null;

  /** The OUT parameter values read so far, by name */
  private HashMap<String, Object> outParams;

  /**
   * Executes the call and prepares its first result.
   *
   * @param call                the CallableStatement object to execute
   * @param parmsUsed           the parameters used to make the call
   * @param context             the connection wrapper against which the call runs
   * @throws Exception on error
   */
  public CallableResultSet(CallableStatement call,
  	Parameters parmsUsed,
  	Target context) throws Exception {
    this.statement = call;
    this.context = context;
    this.mode = context.getConnectionInfo();

    int position = 1;
    int count = -1;
    ResultSet rs = null;

    // execute reports whether the first result is a ResultSet; if not, its update count is kept
    // instead.
    boolean returnsRecords = call.execute();
    if (returnsRecords) {
      rs = call.getResultSet();
    } else {
      count = call.getUpdateCount();
    }
    // Process the first ResultSet with records
    if (returnsRecords) {
      currentResults = new JdbcRowSet(null, rs, -1, this.context);
      currentResults.setFirstResult(firstResult);
    } else {
      // This is an update or delete, report the count.
        updateCount = count;
    }

    // Must run before the OUT parameter reads below, which walk these columns.
    columns = this.buildColumns(parmsUsed);

    // Use the driver's converter when there is one, else a default one.
    if (context != null && context.driver instanceof DriverAdapter) {
      converter = ((DriverAdapter) context.driver).getConverter();
    } else {
      converter = ValueConverter.factory.create();
    }

    // Unless OUT values are read on demand, keep them in a map.
    if(mode.outParamMode != ConnectionInfo.OUT_PARAMS_ON_DEMAND) {
      this.outParams = new HashMap<String, Object>(10);

      // After-execute mode reads every OUT value at once, before any result set is consumed.
      if(this.mode.outParamMode == ConnectionInfo.OUT_PARAMS_AFTER_EXECUTE && this.columns.length > 0) {
        for(ProcedureParameter col : this.columns) {
          this.outParams.put(col.getName(), this.context.readOutParameter(this.statement, col.getIndex()));
        }
      }
    }
  }

  /**
   * Move to the next row in the current ResultSet
   *
   * @return true if there is a next row
   * @throws Exception
   */
  @Override
  public boolean next() throws Exception {
    try {
      if (currentResults == null) {
        return false;
      }
      return currentResults.next();
    } catch (Exception sql) {
      // Reading errors are rethrown as RSBException carrying only the message of the cause.
      throw new RSBException("RealMultipleResultSet", ExceptionFormatter.format(sql));
    }
  }

  /**
   * Move to the previous row in the current ResultSet
   *
   * @return true if there is a previous row
   * @throws Exception
   */
  public boolean previous() throws Exception {
    try {
      if (currentResults == null) {
        return false;
      }
      return currentResults.previous();
    } catch (Exception sql) {
      throw new RSBException("RealMultipleResultSet", ExceptionFormatter.format(sql));
    }
  }

  /**
   * Move to the row at the specified index
   *
   * @param rowIndex the row number
   * @return true if the row to get is valid
   * @throws Exception
   */
  public boolean absolute(int rowIndex) throws Exception {
    try {
      if (currentResults == null) {
        return false;
      }
      return currentResults.absolute(rowIndex);
    } catch (Exception sql) {
      throw new RSBException("RealMultipleResultSet", ExceptionFormatter.format(sql));
    }
  }

  /**
   * Attempt to release any resources used here
   */
  @Override
  public void close() throws Exception {
    if (currentResults != null) {
      currentResults.close();
    }
    if (statement != null) {
      try {
        statement.close();
      } catch (Exception ex) {
        // ignore - just trying to clean up resources
      }
    }
  }

  /**
   * Wrapper method for the columns of the current ResultSet
   *
   * @return the column metadata information
   * @throws Exception
   */
  @Override
  public Column[] getColumns() throws Exception {
    try {
      if (currentResults == null) {
        return null;
      }
      return currentResults.getColumns();
    } catch (Exception sql) {
      throw new RSBException("RealMultipleResultSet", ExceptionFormatter.format(sql));
    }
  }

  /**
   * Wrapper method around the ResultSet value of a column
   *
   * @param columnIndex
   * @return the Object value at the columnIndex
   * @throws Exception
   */
  @Override
  public Object getValue(int columnIndex) throws Exception {
    // With no current result set this throws a NullPointerException instead of returning null.
    return currentResults.getValue(columnIndex);
  }

  /**
   * Wrapper method around the ResultSet value of a column
   *
   * @param rowIndex
   * @param columnIndex
   * @return the Object value at the rowIndex, columnIndex
   * @throws Exception
   */
  @Override
  public Object getValue(int rowIndex, int columnIndex) throws Exception {
    return currentResults.getValue(rowIndex, columnIndex);
  }

  /**
   * @return the size of the current ResultSet, or 0 if there is none.
   */
  @Override
  public int getRowCount() {
    if (currentResults != null) {
      return currentResults.getRowCount();
    }
    return 0;
  }

  /**
   * @return the number of rows affected by an UPDATE, DELETE, INSERT
   * @throws Exception
   */
  @Override
  public int getUpdateCount() throws Exception {
    // First see if there is a ResultSet - if yes, return that count
    if (currentResults != null) {
      // While a result set is open its own count wins over the saved statement update count.
      return currentResults.getUpdateCount();
    }
    // Otherwise return the last update count of the statement
    return updateCount;
  }

  /**
   * Does nothing in the implementation
   *
   * @param rl ignored
   */
  @Override
  public void setListener(ResultListener rl) {} // empty method

  /**
   * Move to the next result.
   * Closes the current ResultSet (unless the mode keeps it open) and
   * grabs the next result from the JDBC statement if available.
   *
   * @return true if there is another result to process
   * @throws Exception
   */
  @Override
  public boolean nextResult() throws Exception {
    // On-next-result mode reads OUT values once, on the first move, while outParams is still
    // empty.
    if (mode.outParamMode == ConnectionInfo.OUT_PARAMS_ON_NEXT_RESULT
    		&& this.columns.length > 0 && outParams.size() == 0) {
      for(ProcedureParameter col : this.columns) {
        this.outParams.put(col.getName(), context.readOutParameter(this.statement, col.getIndex()));
      }
    }
    // The no-close mode leaves the old result set open while moving on.
    if((this.mode.outParamMode != ConnectionInfo.OUT_PARAMS_AFTER_RESULTS_NO_CLOSE)
    		&& currentResults != null) {
      currentResults.close();
    }
    if (statement.getMoreResults()) {
      currentResults = new JdbcRowSet(null, statement.getResultSet(), -1, context);
      currentResults.setFirstResult(firstResult);
    } else {
      currentResults = null;
      // With no more result sets, the remaining OUT values can be read.
      if ((this.mode.outParamMode == ConnectionInfo.OUT_PARAMS_AFTER_RESULTS
          || this.mode.outParamMode == ConnectionInfo.OUT_PARAMS_AFTER_RESULTS_NO_CLOSE)
          && this.columns.length > 0) {
        for(ProcedureParameter col : this.columns) {
          this.outParams.put(col.getName(), context.readOutParameter(this.statement, col.getIndex()));
        }
      }
    }
    int count = statement.getUpdateCount();
    // An update count only matters when there is no ResultSet.
    if ((currentResults == null) && count > -1) {
      updateCount = count;
      return true;
    }
    return (currentResults != null);
  }

  /**
   * @return true if the current result is itself a result container.
   */
  @Override
  public boolean hasResultContainer() {
    if (currentResults != null && currentResults instanceof ResultContainer) {
      return true;
    }
    return false;
  }

  /**
   * Get the OUT, IN_OUT and return parameters of the call.
   *
   * @return the parameters
   */
  @Override
  public ProcedureParameter[] getParameters() {
    return this.columns;
  }

  /**
   * Returns the value of an OUT or IN_OUT parameter
   *
   * @param paramName the name associated with this parm
   * @param sqlType the sql type the parm
   */
  @Override
  public Object getOutValue(String paramName, int sqlType) throws Exception {
    Object result = null;
    // On-demand mode reads from the statement on every call; unknown names give null, which is
    // then converted.
    if (mode.outParamMode == ConnectionInfo.OUT_PARAMS_ON_DEMAND) {
      // Read the value of the matching parameter from the statement now
      for(int i=0; i < columns.length; i++) {
        if (StringUtil.equalsIgnoreCase(paramName, columns[i].getName())) {
          result = context.readOutParameter(this.statement, columns[i].getIndex());
          break;
        }
      }
    } else {
      // Else the values have already been loaded into the local object
      result = this.outParams.get(paramName);
    }
    return this.convertValue(result, sqlType);
  }

  /**
   * Returns the return value of the call
   *
   * @param sqlType the sql type the parm
   */
  @Override
  public Object getReturnValue(int sqlType) throws Exception
  {
    Object result = null;
    if (mode.outParamMode != ConnectionInfo.OUT_PARAMS_ON_DEMAND) {
      // The values have already been loaded into the local object
      for(int i=0; i < columns.length; i++) {
        // Direction 3 marks the return value parameter.
        if (columns[i].getDirection() == 3) {
          result = this.outParams.get(columns[i].getName());
          break;
        }
      }
    } else {
      // In on-demand mode the return value is read only when it is the first parameter, at
      // statement index 1.
      if(this.columns.length > 0
          && columns[0].getDirection() == 3) {
        // The return value is the first statement parameter
        result = this.context.readOutParameter(this.statement, 1);
      }
    }
    return this.convertValue(result, sqlType);
  }


  /**
   * Builds the descriptions of all parameters of the call
   * that are not plain inputs.
   *
   * @param parmsUsed  the values used to run the command.
   * @return the order, name, type, and direction of those parameters.
   */
  private ProcedureParameter[] buildColumns(Parameters parmsUsed) {

    ProcedureParameter[] result = null;
    ArrayList<ProcedureParameter> list = new ArrayList<ProcedureParameter>();

    if (parmsUsed != null) {
      for(int i=0; i<parmsUsed.size(); i++) {
        Parameter parm = parmsUsed.get(i);
        // Direction 0 marks plain inputs, which are skipped; index i+1 keeps the 1-based statement
        // position.
        if (parm.getDirection() != 0) {
          String name = parm.getName();
          int type = parm.getSqlType();
          list.add(new ProcedureParameter(i+1,
              name, null, null, null,
              name, parm.getDirection(),
              type,
              2000, 2000,
              SqlTypes.typeName(type),
              true, false,
              Target.typeCategory(type),
              null, null));
        }
      }
    }
    // Build the array from the values in the ArrayList
    // or return an empty one
    if (list.size() > 0) {
      // Assigns the field too, though the constructor overwrites it with this result.
      this.columns = new ProcedureParameter[list.size()];
      result = this.columns;
      list.toArray(result);
    } else {
      // An empty array lets callers use columns.length without a null check.
      result = new ProcedureParameter[0];
    }
    return result;
  }

  /**
   * Converts a value read from the driver to the given sql type.
   *
   * @param o the object to convert
   * @param sqlType the java.sql.Types value to convert to; -99 leaves the value as it is
   * @return the converted Object
   * @throws Exception
   */
  protected Object convertValue(Object o, int sqlType) throws Exception {
    // Dates are wrapped in Clock before formatting or conversion.
    if(o instanceof Date)
      o = new Clock((Date)o);
    if(sqlType == Types.CHAR || sqlType == Types.VARCHAR) {
      return converter.format(o);
    } else if(sqlType == -99) {
      return o;
    } else {
      // Turn it into a String and return the converted value
      String s = converter.format(o);
      // Other types are first formatted to text and then converted from that text to the requested
      // type.
      return converter.convert((Object) s, sqlType, SqlTypes.typeName(sqlType));
    }
  }

}
