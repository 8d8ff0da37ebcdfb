package NorvaNo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Helpers for the driver's entry points: the connection string behind a URL, the handle set on a
 * new connection, and the SQLExceptions the JDBC classes raise.
 */
public class UrlUtil {
  /**
   * A connection string that holds no "=" and names an existing file (the "config:" URL form) is
   * read from that file, one or more "name=value" pairs a line; any other string is returned as
   * it is.
   */
  public static String extractPath(String connectionString) throws IOException {
    String path = connectionString == null ? "" : connectionString.trim();
    // A string containing "=" is taken as a connection string and is never treated as a path.
    if (path.isEmpty() || path.indexOf('=') >= 0) {
      return connectionString;
    }
    Path file;
    try {
      // A string that cannot form a path is returned unchanged rather than raising an error.
      file = Paths.get(path);
    } catch (InvalidPathException ex) {
      return connectionString;
    }
    // Only an existing regular file is read. A missing file or a directory leaves the string
    // unchanged.
    if (!Files.isRegularFile(file)) {
      return connectionString;
    }
    StringBuilder sb = new StringBuilder();
    // The file is always read as UTF-8. Blank lines and lines starting with # are skipped.
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // A ";" is added only when the text so far does not already end with one. Lines "a=1" and
      // "b=2" give "a=1;b=2", and so do "a=1;" and "b=2".
      if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ';') {
        sb.append(';');
      }
      sb.append(line);
    }
    return sb.toString();
  }

  /**
   * The handle through which the driver tells a new connection where it came from.
   */
  public static ConnectionHandle wrap(Object connection) {
    return (ConnectionHandle) connection;
  }

  public static SQLException newSqlException(String message) {
    return new SQLException(message);
  }

  public static SQLFeatureNotSupportedException notSupported(String message) {
    return new SQLFeatureNotSupportedException(message);
  }

  /**
   * An SQLException is passed on as it is; anything else becomes one with the same message and
   * the original as its cause; null gives null.
   */
  public static SQLException toSQLException(Throwable e) {
    if (e == null || e instanceof SQLException) {
      // The cast lets null through, so null gives null.
      return (SQLException) e;
    }
    String message = e.getMessage();
    if (message == null) {
      message = e.toString();
    }
    // A script's error (an RSBException, such as a <throw code="500">) keeps its numeric code as
    // the vendor code.
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof rssbus.RSBException) {
        String code = ((rssbus.RSBException) t).getCode();
        // Only an optionally negative code of at most nine digits is used, so Integer.parseInt
        // cannot overflow.
        if (code != null && code.matches("-?\\d{1,9}")) {
          return new SQLException(message, null, Integer.parseInt(code), e);
        }
        // Only the first RSBException in the cause chain is considered. If its code is not
        // numeric, deeper ones are ignored.
        break;
      }
    }
    return new SQLException(message, e);
  }
}
