package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * A source whose requests are authorized with OAuth (Google Cloud Storage): it gives the
 * authorizer that runs the OAuth steps with its own defaults.
 */
public interface AuthorizingProtocol {
    /**
     * Builds the authorizer for this connection and request item, carrying this source's own OAuth
     * defaults.
     */
    ProtocolAuthorizer createAuthorizer(ConnectionBase connection, RSBItem item) throws RSBException;
}
