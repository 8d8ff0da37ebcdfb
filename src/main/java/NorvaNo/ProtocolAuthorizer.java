package NorvaNo;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The OAuth steps of a source ({@link AuthorizingProtocol}): prepare fills the item with the
 * source's defaults (scope, access type ...); then the authorization URL (begin), the token
 * (complete) and its refresh, each pushing its results to the callback.
 */
public interface ProtocolAuthorizer {
    /**
     * Fills the item with the source's defaults, such as scope and access type, for the steps that
     * follow to read.
     */
    void prepare(ConnectionBase connection, RSBContext context, RSBItem item) throws RSBException;

    void beginAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException;

    void completeAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException;

    void refreshAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException;
}
