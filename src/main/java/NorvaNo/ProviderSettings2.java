/*
 * Reads provider settings for one HTTP connection and caches each on first use. Each getter reads
 * a connection property, an option or a global setting, parses it with a fallback default, and
 * stores the result in a boxed field. Later calls return the stored value, so changes to the
 * connection after the first read are not seen.
 */
package NorvaNo;

import java.util.Locale;

import rssbus.RSBException;

public class ProviderSettings2
{
  private HttpConnection connection = null;
  /**
   * Each boxed field stays null until its getter first runs. That null is the "not yet read"
   * marker.
   */
  private Integer verbosity = null;
  private Boolean queryPassthrough = null;
  private Boolean telemetryDisabled = null;
  private Boolean realDb = null;
  private Boolean upperCaseIdenfiers = null;
  private Locale culture = null;
  
  public ProviderSettings2(HttpConnection connection)
  {
    this.connection = connection;
  }
  
  public int getVerbosity()
  {
    if (verbosity == null)
    {
      String verbosityStr = connection.getProperty("Verbosity");
      try
      {
        // A missing Verbosity gives 1, and so does a value that fails to parse, because the
        // exception is swallowed.
        verbosity = StringUtil.toInt(verbosityStr, 1);
      }
      catch (RSBException e)
      {
        verbosity = 1;
      }
    }
    return verbosity;
  }

  public boolean isQueryPassthrough()
  {
    if (queryPassthrough == null)
    {
      // the option name may be overridden by QueryPassthroughAlternativeName
      String queryPassthroughStr = connection.getProperty(connection.getOption(ProviderOption.QueryPassthroughAlternativeName, "QueryPassthrough"));
      try
      {
        // An empty or unparsable value counts as false. The property name read here is the one the
        // QueryPassthroughAlternativeName option chooses, or QueryPassthrough by default.
        queryPassthrough = StringUtil.toBoolean(queryPassthroughStr, false);
      }
      catch (RSBException e)
      {
        queryPassthrough = false;
      }
    }
    return queryPassthrough;
  }

  public boolean isTelemetryDisabled()
  {
    if (telemetryDisabled == null)
    {
      String telemetryDisabledStr = connection.getProperty("DisableTelemetry");
      // The connection property wins. If it is empty, the global DisableTelemetry setting is read,
      // and that defaults to "false".
      if (StringUtil.isNullOrEmpty(telemetryDisabledStr))
      {
        telemetryDisabledStr = StringUtil.getSetting("DisableTelemetry", "false");
      }

      try
      {
        telemetryDisabled = StringUtil.toBoolean(telemetryDisabledStr, false);
      }
      catch (RSBException e)
      {
        telemetryDisabled = false;
      }
    }
    return telemetryDisabled;
  }

  public boolean isRealDb()
  {
    if (realDb == null)
    {
      // Only the global RealDB setting counts. The result is true only for the text TRUE in any
      // case, so null or anything else gives false.
      String realDbStr = StringUtil.getSetting("RealDB", null);
      realDb = StringUtil.equalsIgnoreCase(realDbStr, "TRUE");
    }
    return realDb;
  }

  public  boolean isUpperCaseIdentifiers() 
  {
    if (upperCaseIdenfiers == null)
    {
      upperCaseIdenfiers = connection.getBooleanProperty("UpperCaseIdentifiers", false);
    }
    return upperCaseIdenfiers;
  }

  public Locale getCulture() throws RSBException
  {
    if (culture == null)
    {
      String cultureStr = connection.getProperty("culture");
      // Falls back to the CultureName option when the connection has no culture property.
      if (StringUtil.isNullOrEmpty(cultureStr))
      {
        cultureStr = connection.getOption(ProviderOption.CultureName, (String) null);
      }
      // If toLocale returns null, nothing is cached and the lookup runs again on the next call. If
      // it throws, the exception reaches the caller and nothing is stored.
      culture = LocaleUtil.toLocale(cultureStr);
    }
    return culture;
  }

}
