package NorvaNo;

import java.util.Map;

/**
 * The environment of the web server the engine runs under, as the server passes it to the
 * programs it starts (SERVER_SOFTWARE, REQUEST_METHOD, ...).
 */
public class ServerEnvironment
{
  private final Map<String, String> settings;

  public ServerEnvironment(Map<String, String> settings)
  {
    // The given map itself is kept, so later changes to it show through getSettings.
    this.settings = settings;
  }

  /** The settings by name. */
  public Map<String, String> getSettings()
  {
    return settings;
  }
}
