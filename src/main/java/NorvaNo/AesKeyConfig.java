/*
 * Configures a block cipher spec with a 64-bit block and IV, a default 128-bit key, and mode and
 * padding codes of 1. It builds its encrypting and decrypting transforms from these fields. Random
 * keys and IVs are sized from keySize and ivSize, and keys are stored through the base class
 * setKey.
 */
package NorvaNo;

public class AesKeyConfig extends CipherSpecBase
{
    public AesKeyConfig()
    {
        // Key size runs up to 128 bits in steps of 8. The minimum is 40 when Constants.exportGradeKeys is set
        // and 112 otherwise.
        keySizes = new SizeRange [] { new SizeRange(Constants.exportGradeKeys ? 40 : 112, 128, 8) };
        blockSizes = new SizeRange [] { new SizeRange(64, 64, 0) };
        ivSize = 64;
        blockSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public CryptoTransform buildEncryptor(byte [] key, byte [] iv) throws AuthException
    {
        return new BlockEncryptor(key, iv, mode, padding, blockSize);
    }

    @Override
    public CryptoTransform buildDecryptor(byte [] key, byte [] iv) throws AuthException
    {
        return new BlockDecryptor(key, iv, mode, padding, blockSize);
    }

    @Override
    public void generateKey() throws AuthException 
    {
        // keySize is in bits, so the default of 128 asks for 16 random bytes.
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIv() throws AuthException
    {
        // An ivSize of 64 bits gives 8 random bytes.
        setIv(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public void setKey(byte [] keyBits) throws AuthException
    {
        super.setKey(keyBits);
    }
}
