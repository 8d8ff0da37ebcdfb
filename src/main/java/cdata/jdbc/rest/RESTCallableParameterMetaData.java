package cdata.jdbc.rest;

import NorvaNo.ParameterMetaDataBase;
import NorvaNo.Parameters;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Parameter metadata of a procedure call: each parameter carries its type and direction, as
 * bound or as the procedure declares it, so no bindable columns are needed.
 */
public class RESTCallableParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
  public RESTCallableParameterMetaData(Parameters parameterList) throws SQLException {
    super(parameterList, null);
  }
}
