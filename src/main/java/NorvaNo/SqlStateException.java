/*
 * Base exception that carries an SQL state and a numeric error code. toString shows the SQL state
 * when set and otherwise the error code.
 */
package NorvaNo;

import java.sql.SQLException;

import rssbus.RSBException;

public abstract class SqlStateException extends RSBException {
   protected int errorCode;
   protected String sqlState;

   public String getSqlState() {
      return this.sqlState;
   }

   public abstract SQLException toSqlException();

   @Override
   public String toString() {
      return !StringUtil.isNullOrEmpty(this.sqlState) ? "SQLState " + this.sqlState + ": " + this.getMessage() : "Class " + this.errorCode + " error: " + this.getMessage();
   }
}
