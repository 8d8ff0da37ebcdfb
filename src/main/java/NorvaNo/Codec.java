package NorvaNo;

/**
 * Marker type of the compression codecs (LzmaCodec narrows it to LZMA).
 */
public interface Codec {
}
