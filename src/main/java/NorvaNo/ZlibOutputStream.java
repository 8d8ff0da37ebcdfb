package NorvaNo;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a zlib stream (RFC 1950): the two-byte header, the DEFLATE-compressed data and the
 * Adler-32 trailer, which close() writes before it closes the underlying stream.
 */
class ZlibOutputStream extends DeflaterOutputStream {

  ZlibOutputStream(OutputStream out) {
    super(out);
  }
}
