package NorvaNo;

public class AesKeyConfig extends CipherSpecBase
{
    public AesKeyConfig()
    {
        // Key size runs up to 128 bits in steps of 8. The minimum is 40 when Constants.bO is set
        // and 112 otherwise.
        i = new KeySizeRange [] { new KeySizeRange(Constants.bO ? 40 : 112, 128, 8) };
        h = new KeySizeRange [] { new KeySizeRange(64, 64, 0) };
        d_2 = 64;
        e = 64;
        c = 128;
        j = 1;
        k = 1;
    }

    @Override
    public CipherTransform b(byte [] data, byte [] key) throws CryptoException
    {
        return new BlockEncryptor(data, key, j, k, e);
    }

    @Override
    public CipherTransform a(byte [] data, byte [] key) throws CryptoException
    {
        return new BlockDecryptor(data, key, j, k, e);
    }

    @Override
    public void a() throws CryptoException 
    {
        // The bit count is divided by 8 to get bytes, so 128 bits gives 16 random bytes.
        c(RandomBytes.a(c / 8));
    }

    @Override
    public void b() throws CryptoException
    {
        b(RandomBytes.a(d_2 / 8));
    }

    @Override
    public void c(byte [] keyBits) throws CryptoException
    {
        super.c(keyBits);
    }
}
