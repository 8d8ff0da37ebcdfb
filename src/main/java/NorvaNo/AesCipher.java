/*
 * Describes an AES cipher with 256-bit keys and 128-bit blocks and IVs. It builds encryptor and
 * decryptor transforms from the current mode, padding and block size, and fills keys and IVs with
 * random bytes sized from those bit lengths.
 */
package NorvaNo;

public class AesCipher extends CipherSpecBase
{
    public AesCipher()
    {
        keySizes = new SizeRange[1];
        keySizes[0] = new SizeRange(128, 256, 8);

        blockSizes = new SizeRange[1];
        blockSizes[0] = new SizeRange(128, 128, 0);

        ivSize = 128;
        blockSize = 128;
        keySize = 256;
        mode = 1;
        padding = 1;
    }

    @Override
    public CryptoTransform buildEncryptor(byte[] key, byte[] IV) throws AuthException {
        // Mode, padding and block size are read at call time, so changes made before this call
        // take effect.
        return new AesEncryptor(key, IV, mode, padding, blockSize);
    }

    @Override
    public CryptoTransform buildDecryptor(byte[] key, byte[] IV) throws AuthException {
        return new AesDecryptor(key, IV, mode, padding, blockSize);
    }

    @Override
    public void generateKey() throws AuthException
    {
        // keySize is in bits, so the default 256 gives 256 / 8 = 32 random bytes.
        byte[] k = RandomBytes.generate(keySize / 8);
        setKey(k);
    }

    @Override
    public void generateIv() throws AuthException
    {
        // The 128-bit IV gives 128 / 8 = 16 random bytes.
        byte[] iv = RandomBytes.generate(ivSize / 8);
        setIv(iv);
    }

    @Override
    public void setKey(byte[] key) throws AuthException
    {
        super.setKey(key);
    }
}
