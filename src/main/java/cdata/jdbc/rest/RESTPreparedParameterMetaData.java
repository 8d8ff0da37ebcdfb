/*
 * Parameter metadata for prepared statements. It passes the parameter list and bindable columns to
 * ParameterMetaDataBase and adds no behavior of its own.
 */
package cdata.jdbc.rest;

import NorvaNo.ColumnList;
import NorvaNo.Parameter;
import NorvaNo.ParameterMetaDataBase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class RESTPreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
  public RESTPreparedParameterMetaData(List<Parameter> parameterList, ColumnList bindable) throws SQLException {
    super(parameterList, bindable);
  }

}
