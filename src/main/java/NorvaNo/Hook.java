package NorvaNo;

/**
 * An object the engine calls back while it makes a request; {@link OAuthHook} is the kind the
 * OAuth code takes.
 */
public interface Hook {
}
