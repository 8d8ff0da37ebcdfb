package NorvaNo;

import rssbus.RSBException;

/**
 * Told about each response of the requests made with the settings it is given to, once the
 * status and headers are in and before the body is read.
 */
public interface HttpCallback {
    /**
     * Runs before the body is read, so only the status and headers are there.
     */
    void onResponse(HttpExchange exchange) throws RSBException;
}
