/*
 * Declares a readable byte source that reports its total size and current position.
 */
package NorvaNo;

import java.io.InputStream;

interface StreamSource
{
  int read(byte[] buf, int off, int len);

  long size();

  long position();

  InputStream openStream();
}
