package NorvaNo;

import java.time.LocalDateTime;

import rssbus.RSBException;

/**
 * Converts LocalDateTime values into a string or a timestamp to match the target column type.
 */
class DateTimeValueCast implements ValueConverter3
{
   /// <summary>
   /// Creates a LocalDateTime/TIMESTAMP/etc conversion cast with the SQL datatype passed in the type variable.
   /// </summary>
   /// <param name="pass">If true, a TIMESTAMP value is returned as is. If not, it is converted using the context.</param>
   /// <param name="type">The constants type must be Types.VARCHAR, Types.CHAR or Types.TIMESTAMP.</param>
   public DateTimeValueCast(boolean pass, int type)
   {
      passThrough = pass;
      columnType = type;
   }

   @Override
   public Object convert(Object value, CastContext fromType)
         throws Exception
   {
      if (value == null)
         return null;

      if (columnType == java.sql.Types.VARCHAR || columnType == java.sql.Types.CHAR)
      {
         // For VARCHAR and CHAR the value must be a LocalDateTime; other types raise
         // ClassCastException.
         return ((LocalDateTime)value).toString();
      }
      else if (columnType == java.sql.Types.TIMESTAMP)
      {
         if (passThrough)
            return value;

         // The conversion uses the time zone of the source context.
         return ValueConverter2.toTimestamp((LocalDateTime)value, fromType.timeZone);
      }
      else
      {
         throw new RSBException("LocalDateTimeValueCast", "The column type(" + "" + ") is not the same as the object type(" + value.getClass().getName() + ")");
      }
   }

   private boolean passThrough;
   private int     columnType;
}
