/*
 * Dialect type for date-time values that guards the low end of its range. convertValue passes
 * values through unchanged except Timestamps whose year is before 1753, which become null in
 * lenient mode and otherwise raise a DialectException. It reports itself as non-nullable,
 * searchable and case-insensitive, builds literals through SqlLiterals with its SQL type and
 * precision, and newInstance returns a fresh instance.
 */
package NorvaNo;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

class SqlDateTimeType
  extends AbstractDialect
{
  @Override
  public String getTypeName()
  {
    return "";
  }
  
  @Override
  public String getLiteralPrefix()
  {
    return "";
  }
  
  @Override
  public AbstractDialect newInstance()
  {
    return new SqlDateTimeType();
  }
  
  @Override
  public Object convertValue(Object val, int destType)
    throws SQLException
  {
    if ((val instanceof Timestamp))
    {
      // The year is read in the default time zone, so a timestamp in the first hours of 1753 UTC
      // can count as 1752 in a zone west of UTC.
      Calendar c = Calendar.getInstance();
      c.clear();
      c.setTimeInMillis(((Timestamp)val).getTime());
      // years before 1753 are out of range for this type
      if (c.get(1) < 1753)
      {
        if (isLenient()) {
          return null;
        }
        throw new DialectException(Messages.format("Value [{0}] does not fall within the expected range,", val.toString()));
      }
    }
    return val;
  }
  
  @Override
  public boolean isNullable()
  {
    return false;
  }
  
  @Override
  public boolean isSearchable()
  {
    return true;
  }
  
  @Override
  public boolean isCaseSensitive()
  {
    return false;
  }
  
  @Override
  public String toStringValue(SqlStatement val)
    throws Exception
  {
    return SqlLiterals.toLiteral(val, getSqlType(), getPrecision());
  }
}
