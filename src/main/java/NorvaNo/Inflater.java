package NorvaNo;

/**
 * An inflater of raw DEFLATE data (RFC 1951) without any wrapper: the stream classes built on it
 * read and check headers and trailers (zlib, gzip) themselves.
 */
class Inflater extends java.util.zip.Inflater {

  Inflater() {
    // nowrap: the inflater expects no zlib header and checks no Adler-32 trailer.
    super(true);
  }
}
