/*
 * Process-wide configuration source whose resolve overrides only the CACHE_KEY lookup, using the
 * default value as the key into an in-memory table. newException formats its message through the
 * shared INSTANCE.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBException;

public class ConfigOverrides implements ConfigurationSource
{
	public static ConfigOverrides INSTANCE = new ConfigOverrides(); 

	private Hashtable<String, String> cache = null;

	protected ConfigOverrides()
	{
		cache = new Hashtable<>();
	}

	@Override
	public String resolve(String key, String default_value)
	{
		String value = default_value;

		// Any other key, or an empty or absent cached entry, returns default_value unchanged.
		if (key.equals(ConfigKeys.CACHE_KEY)) {
			String valueFromMap = cache.get(default_value);
			if (!StringUtil.isEmpty(valueFromMap)) {
				value = valueFromMap;
			}
		}
		return value;
	}

	public static RSBException newException(ErrorCategory category, int code, String format, Object... replacements)
	{
		return ExceptionHelper.newException(new ErrorDetail.Builder().category(category).code(code).formatMessage(ConfigOverrides.INSTANCE, format, replacements).build());
	}
}
