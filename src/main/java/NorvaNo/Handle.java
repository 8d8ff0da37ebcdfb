package NorvaNo;

import java.sql.Driver;
import java.util.Properties;

/**
 * What the driver sets on a new connection: the driver that made it, the caller's properties and
 * the URL it was made from.
 */
public interface Handle {
  /**
   * info is the property set the caller handed to the driver for this connection.
   */
  void init(Driver driver, Properties info);

  void setUrl(String url);
}
