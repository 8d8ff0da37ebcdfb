package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a failure raised for a retry, matched by ExceptionHelper like the
 * matching option on a WrappedException.
 */
public class NumericFailure extends RSBException {
}
