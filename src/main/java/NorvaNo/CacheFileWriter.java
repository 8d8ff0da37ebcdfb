package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rssbus.RSBException;
import rssbus.RSBFileService;

/**
 * Caches the output of a script (rsb:cache). With a file, the output is written next to the
 * cache file and takes its place when the stream is closed, so a run that fails leaves the old
 * cache. With a key, the output is kept in memory under the key for the duration (in minutes,
 * forever when not positive), along with the dependencies it was made from.
 */
public class CacheFileWriter extends CacheStream
{
  /** A cached output kept under a key. */
  static final class KeyEntry
  {
    final byte[] data;
    final long expires;
    /** The files the output depends on (comma separated), or null. */
    final String dependencies;
    final boolean recurseDependencies;

    KeyEntry(byte[] data, long expires, String dependencies, boolean recurseDependencies)
    {
      this.data = data;
      this.expires = expires;
      this.dependencies = dependencies;
      this.recurseDependencies = recurseDependencies;
    }
  }

  /** The outputs cached under keys. */
  static final Map<String, KeyEntry> KEYS = new HashMap<String, KeyEntry>();

  private final String key;
  private final int durationMinutes;
  private final String dependencies;
  private final boolean recurseDependencies;
  private final ByteArrayOutputStream buffer;

  private final String cacheFile;
  private final String tempFile;
  private final RSBFileService service;
  private OutputStream file;
  private boolean closed;

  /** Caches under the key, for the duration in minutes. The engine knows one priority only. */
  public CacheFileWriter(String key, int durationMinutes, String priority, String dependencies,
      boolean recurseDependencies)
  {
    this.key = key;
    this.durationMinutes = durationMinutes;
    this.dependencies = dependencies;
    this.recurseDependencies = recurseDependencies;
    this.buffer = new ByteArrayOutputStream();
    this.cacheFile = null;
    this.tempFile = null;
    this.service = null;
  }

  /** Caches into the file, through the file service of the context. */
  public CacheFileWriter(String cacheFile, ContextBuilder context) throws IOException, RSBException
  {
    this.key = null;
    this.durationMinutes = -1;
    this.dependencies = null;
    this.recurseDependencies = false;
    this.buffer = null;
    this.cacheFile = cacheFile;
    // Output goes to a sibling .tmp file, and the cache file is touched only in close.
    this.tempFile = cacheFile + ".tmp";
    this.service = (RSBFileService) context.getService("file.service");
    this.file = service.openWrite(tempFile, "wf", true);
  }

  @Override
  public void write(int b) throws IOException
  {
    check();
    // file is set only in file mode; key mode writes to the memory buffer.
    if (file != null) file.write(b);
    else buffer.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    check();
    if (file != null) file.write(b, off, len);
    else buffer.write(b, off, len);
  }

  @Override
  public void flush() throws IOException
  {
    // Key mode has nothing to flush.
    if (file != null) file.flush();
  }

  /** Commits the output: the file takes the place of the cache file, or the key gets the bytes. */
  @Override
  public void close() throws IOException
  {
    if (closed) return;
    // The flag is set before the work, so a second close does nothing even when the first one
    // failed.
    closed = true;
    if (file != null)
    {
      file.close();
      file = null;
      try
      {
        // A failed move is rethrown as IOException with the RSBException as its cause.
        service.move(tempFile, cacheFile);
      }
      catch (RSBException e)
      {
        throw new IOException(e.getMessage(), e);
      }
      return;
    }
    long now = System.currentTimeMillis();
    // For example, 5 minutes gives now + 300000 ms, and zero or less never expires. 60L keeps the
    // product from overflowing an int.
    long expires = durationMinutes > 0 ? now + durationMinutes * 60L * 1000L : Long.MAX_VALUE;
    synchronized (KEYS)
    {
      // Expired entries are removed only here, when some key is committed.
      for (Iterator<KeyEntry> it = KEYS.values().iterator(); it.hasNext(); )
      {
        if (it.next().expires <= now) it.remove();
      }
      // A new entry replaces any earlier one under the same key.
      KEYS.put(key, new KeyEntry(buffer.toByteArray(), expires, dependencies, recurseDependencies));
    }
  }

  private void check() throws IOException
  {
    // Writing after close fails.
    if (closed) throw new IOException("The cache stream is closed.");
  }
}
