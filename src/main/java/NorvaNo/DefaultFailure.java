package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a failure caused by a limit, matched by ExceptionHelper like the
 * matching option on a WrappedException.
 */
public class DefaultFailure extends RSBException {
}
