package NorvaNo;

/**
 * Marks the kind of failure a WrappedException stands for; ExceptionHelper tests the kind by the
 * option's class.
 */
public abstract class Option {
}
