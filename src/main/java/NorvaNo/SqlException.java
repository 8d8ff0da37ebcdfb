package NorvaNo;

import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;

/**
 * An error mapped to an SQL state. The type says which JDBC exception it becomes: 1 a connection
 * that cannot be made as configured, 2 an authorization failure, 7 a connection failure that may
 * pass; other types (explicit or server states) give a plain SQLException.
 */
public class SqlException extends SqlStateException {
    private final int type;
    private final String message;

    public SqlException(int type, String sqlState, int errorCode, String message) {
        this.type = type;
        // sqlState and errorCode are inherited fields, set here directly.
        this.sqlState = sqlState;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public SQLException toSqlException() {
        switch (type) {
            case 1:
                // Each JDBC exception keeps this one as its cause.
                return new SQLNonTransientConnectionException(message, sqlState, errorCode, this);
            case 2:
                return new SQLInvalidAuthorizationSpecException(message, sqlState, errorCode, this);
            case 7:
                return new SQLTransientConnectionException(message, sqlState, errorCode, this);
            default:
                return new SQLException(message, sqlState, errorCode, this);
        }
    }
}
