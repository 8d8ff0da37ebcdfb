package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a retryable failure, matched by ExceptionHelper like the matching
 * option on a WrappedException.
 */
public class BaseFailure extends RSBException {
}
