package NorvaNo;

import java.sql.SQLException;
import java.util.Set;

/**
 * Common base of the driver: checks the property names a caller passes against the known set.
 */
public abstract class BaseDriver {
  /**
   * Accepts a normalised property name only when it is in the known set; any other name is
   * refused, so a misspelt property fails the connection instead of being ignored.
   */
  protected static void addKnownName(Set<String> knownNames, String name) throws SQLException {
    // The match is exact, so the name must be normalised before this call. SQLState 08001 marks
    // the connection as failed.
    if (!knownNames.contains(name)) {
      throw new SQLException("Unknown connection property: " + name + ".", "08001");
    }
  }
}
