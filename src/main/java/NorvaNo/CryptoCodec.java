/*
 * Declares the operations a codec implementation provides: deriving a key from a password, salt
 * and IV with a chosen hash, rounds and bit length; checking a signature; and wrapping,
 * unwrapping, encrypting or decrypting buffers and blocks, each tied to a key or block id.
 */
package NorvaNo;

public interface CryptoCodec {
  public void createKey(
      String userPassword,
      byte[] salt, byte[] iv,
      boolean aes256,
      int rounds,
      int bits,
      String hashName) throws AuthException;

  public void checkSignature(
      byte[] signature,
      int keyId,
      byte[] hashType,
      boolean provided) throws AuthException;

  public byte[] unwrap(
      byte[] buffer,
      int length,
      int keyId,
      boolean padSigned) throws Exception;

  public byte[] wrap(
      byte[] buffer,
      int length,
      int keyId,
      boolean isEncryption) throws Exception;

  public byte[] decryptBlock(
      byte[] encrypted,
      int blockId,
      int headerSize,
      boolean withExtra) throws Exception;

  public byte[] encryptBlock(
      byte[] data,
      int blockId,
      int headerSize,
      boolean compress) throws Exception;
}
