package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a transient failure, matched by ExceptionHelper like the matching
 * option on a WrappedException.
 */
public class GenericFailure extends RSBException {
}
