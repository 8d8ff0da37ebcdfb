package NorvaNo;

import java.util.Map;

/**
 * Gets new tokens for a set of token properties (for example the refresh token and the token
 * URL), answering whether it worked and with which properties.
 */
public interface TokenRefresher {
	/**
	 * The outcome says whether the refresh worked, and with which properties.
	 */
	ProxyResult.Outcome refresh(Map props) throws Exception;
}
