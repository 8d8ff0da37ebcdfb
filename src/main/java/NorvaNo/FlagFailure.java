package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a data failure, matched by ExceptionHelper like the matching option on
 * a WrappedException.
 */
public class FlagFailure extends RSBException {
}
