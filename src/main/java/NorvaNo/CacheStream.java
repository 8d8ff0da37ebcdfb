package NorvaNo;

import java.io.OutputStream;

/**
 * The stream a script's output is cached into (rsb:cache): bytes written to it are kept, and
 * {@link #close()} commits them as the cached content. A stream that is never closed leaves the
 * cache as it was.
 */
public abstract class CacheStream extends OutputStream
{
}
