package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of {@link OutputStream} wrapper that writes to an underlying stream and optionally
 * streams data to a {@link CacheStream} instance as well.
 */
class CacheTeeOutputStream extends OutputStream {
  private ContextBuilder context = null;
  public boolean swallowCacheErrors = true;
  private OutputStream output = null;
  private CacheStream cache = null;

  /**
   * Creates a new {@link CacheTeeOutputStream} which streams data to both a stream and an optional cache.
   * @param output The output stream to write to.
   * @param cache Data written to the output stream is also written to this {@link CacheStream} instance.
   *              If <code>null</code> caching is silently disabled.
   * @param ctx Context used to log cache write errors.
   */
  public CacheTeeOutputStream(OutputStream output, CacheStream cache, ContextBuilder ctx) throws IOException {
    this.output = output;
    this.cache = cache;
    this.context = ctx;
  }

  /** {@inheritDoc} */
  public void close() throws IOException {
    // Each stream is nulled after it is closed, so a second close or a later write or flush does
    // nothing.
    if (output != null) {
      output.close();
      output = null;
    }

    if (cache != null) {
      cache.close();
      cache = null;
    }
  }
  
  /**
   * Closes only the cache side. Later writes still go to output but skip the cache.
   */
  public void closeCache() throws IOException {
      if (cache != null) {
          cache.close();
          cache = null;
        }
  }

  /**
   * Returns the {@link CacheStream} instance.
   */
  public CacheStream getCache() {
    return cache;
  }

  /** {@inheritDoc} */
  public void flush() throws IOException {
    if (output != null)
      output.flush();

    if (cache != null)
      cache.flush();
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    if (output != null)
      output.write(buffer);

    // With swallowCacheErrors on (the default), a failed cache write is logged and output
    // continues. With it off, the error reaches the caller.
    if (cache != null) {
      if (!swallowCacheErrors)
        cache.write(buffer);
      else
        try {
          cache.write(buffer);
        } catch (Exception ex) {
          // context must not be null whenever a cache error is swallowed, or this line throws
          // NullPointerException.
          context.log.error("Could not write to cache stream.", ex);
        }
    }
  }

  /** {@inheritDoc} */
  @Override public void write(int val) throws IOException {
    if (output != null)
      output.write(val);

    if (cache != null) {
      if (!swallowCacheErrors)
        cache.write(val);
      else
        try {
          cache.write(val);
        } catch (Exception ex) {
          context.log.error("Could not write to cache stream.", ex);
        }
    }
  }
}
