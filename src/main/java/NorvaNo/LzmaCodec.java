/*
 * Adds no members to Codec and serves only as a distinct type.
 */
package NorvaNo;

public interface LzmaCodec
   extends Codec {
}
