package NorvaNo;

import java.util.Arrays;
import java.util.Locale;

/**
 * AES encryption and decryption of a message in pieces, set up by name: the mode ("CBC", "ECB",
 * "CFB", "OFB", "CTR"), the padding ("PKCS7", "None", "Zeros", "ANSIX923", "ISO10126"), the key
 * (16, 24 or 32 bytes) and options. With the option IncludeIV=true a random IV is made for each
 * message and written before its cipher text, and decryption reads it from there; otherwise the
 * IV is all zeros. After the last piece of a message the engine is ready for the next one.
 */
class CipherEngine
{
    /**
     * AES has a 16-byte block for every key length; the IV has the same length.
     */
    private static final int BLOCK_SIZE = 16;

    private int mode = BlockCipherBase.MODE_CBC;
    private int padding = BlockCipherBase.PADDING_PKCS7;
    private byte[] key;
    private boolean includeIv = false;

    private CryptoTransform transform;
    private boolean decrypting;
    private boolean ivPending;
    private final byte[] ivBuffer = new byte[BLOCK_SIZE];
    private int ivRead;

    public void setMode(String name)
    {
        switch (name.toUpperCase(Locale.ROOT))
        {
        case "CBC":
            mode = BlockCipherBase.MODE_CBC;
            break;
        case "ECB":
            mode = BlockCipherBase.MODE_ECB;
            break;
        case "OFB":
            mode = BlockCipherBase.MODE_OFB;
            break;
        case "CFB":
            mode = BlockCipherBase.MODE_CFB;
            break;
        case "CTR":
            mode = BlockCipherBase.MODE_CTR;
            break;
        default:
            throw new ZlibFormatException(101, "Unsupported cipher mode: " + name);
        }
        // Dropping the transform makes the next call start a new message with this setting; a
        // message in progress is lost. The other setters do the same.
        transform = null;
    }

    public void setPadding(String name)
    {
        switch (name.toUpperCase(Locale.ROOT))
        {
        case "NONE":
        case "NOPADDING":
            padding = BlockCipherBase.PADDING_NONE;
            break;
        case "PKCS7":
        case "PKCS5":
            padding = BlockCipherBase.PADDING_PKCS7;
            break;
        case "ZEROS":
            padding = BlockCipherBase.PADDING_ZEROS;
            break;
        case "ANSIX923":
            padding = BlockCipherBase.PADDING_ANSIX923;
            break;
        case "ISO10126":
            padding = BlockCipherBase.PADDING_ISO10126;
            break;
        default:
            throw new ZlibFormatException(101, "Unsupported padding: " + name);
        }
        transform = null;
    }

    public void setKey(byte[] value)
    {
        if (value == null || (value.length != 16 && value.length != 24 && value.length != 32))
            throw new ZlibFormatException(101, "An AES key is 16, 24 or 32 bytes long.");
        // The key is copied, so later changes to the caller's array do not reach it.
        key = value.clone();
        transform = null;
    }

    /** Options as name=value pairs separated by ';' or line breaks; IncludeIV is understood. */
    public void setOptions(String options)
    {
        // Pieces without '=' are ignored. An unknown name throws, and options before it stay
        // applied. IncludeIV is on only for "true" in any case, or "1".
        for (String option : options.split("[;\r\n]+"))
        {
            int eq = option.indexOf('=');
            if (eq < 0)
                continue;
            String name = option.substring(0, eq).trim();
            String value = option.substring(eq + 1).trim();
            if (name.equalsIgnoreCase("IncludeIV"))
                includeIv = value.equalsIgnoreCase("true") || value.equals("1");
            else
                throw new ZlibFormatException(101, "Unknown cipher option: " + name);
        }
        transform = null;
    }

    /** The cipher's block size in bytes. */
    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    /** True while the IV of the current message is still to be written. */
    boolean isIvPending()
    {
        // Before a message starts, this reports whether one will be written.
        return transform == null ? includeIv : ivPending;
    }

    /** Encrypts the next piece of a message; last ends it. */
    public byte[] encrypt(byte[] data, boolean last)
    {
        start(false);
        // Room for an IV and one block of slack from the transform.
        byte[] out = new byte[data.length + 2 * BLOCK_SIZE];
        int n = writeIv(out, 0);
        if (last)
            return join(out, n, finishTransform(data, 0, data.length));
        n += step(data, 0, data.length, out, n);
        return Arrays.copyOf(out, n);
    }

    /** Decrypts the next piece of a message; last ends it and checks the padding. */
    public byte[] decrypt(byte[] data, boolean last)
    {
        start(true);
        int off = 0;
        // The IV may arrive split across pieces and collects in ivBuffer. For example, pieces of
        // 10 and 20 bytes: the first returns nothing, the second takes 6 more IV bytes and
        // decrypts the other 14.
        if (ivPending)
        {
            int take = Math.min(BLOCK_SIZE - ivRead, data.length);
            System.arraycopy(data, 0, ivBuffer, ivRead, take);
            ivRead += take;
            off = take;
            if (ivRead == BLOCK_SIZE)
            {
                ivPending = false;
                transform = newTransform(ivBuffer);
            }
            else if (last)
            {
                // Resets before throwing, so the next call starts a fresh message.
                transform = null;
                ivPending = false;
                throw new ZlibFormatException(2802, "The cipher text is too short to hold its IV.");
            }
            else
            {
                return new byte[0];
            }
        }
        if (last)
            return finishTransform(data, off, data.length - off);
        byte[] out = new byte[data.length - off + BLOCK_SIZE];
        return Arrays.copyOf(out, step(data, off, data.length - off, out, 0));
    }

    /** Encrypts len bytes into out at outOff (the IV first, when one is due); returns the bytes written. */
    public int update(byte[] in, int off, int len, byte[] out, int outOff)
    {
        start(false);
        int n = writeIv(out, outOff);
        return n + step(in, off, len, out, outOff + n);
    }

    /** Encrypts the last bytes of a message and returns them (after the IV, when one is due). */
    public byte[] finish(byte[] in, int off, int len)
    {
        start(false);
        byte[] iv = new byte[BLOCK_SIZE];
        int n = writeIv(iv, 0);
        return join(iv, n, finishTransform(in, off, len));
    }

    private void start(boolean decrypt)
    {
        // The current message goes on. A decryption still waiting for its IV has no transform yet,
        // hence the second test. Switching direction mid-message throws.
        if (transform != null || (decrypt && ivPending && decrypting))
        {
            if (decrypting != decrypt)
                throw new ZlibFormatException(2801, "A message is being " + (decrypting ? "decrypted." : "encrypted."));
            return;
        }
        if (key == null)
            throw new ZlibFormatException(2801, "The key is not set.");
        decrypting = decrypt;
        ivRead = 0;
        if (includeIv)
        {
            ivPending = true;
            // When encrypting, the random IV is made now and written by writeIv. Decryption waits
            // to read it from the data.
            if (!decrypt)
                transform = newTransform(RandomBytes.generate(BLOCK_SIZE));
        }
        else
        {
            ivPending = false;
            // Without IncludeIV every message under this key uses the same all-zero IV.
            transform = newTransform(new byte[BLOCK_SIZE]);
        }
    }

    private CryptoTransform newTransform(byte[] iv)
    {
        // ivBuffer keeps the IV so that writeIv can copy it out.
        System.arraycopy(iv, 0, ivBuffer, 0, BLOCK_SIZE);
        try
        {
            return decrypting ? new AesDecryptor(key, iv, mode, padding, 128)
                    : new AesEncryptor(key, iv, mode, padding, 128);
        }
        catch (AuthException e)
        {
            throw new ZlibFormatException(2801, e.getMessage());
        }
    }

    private int writeIv(byte[] out, int off)
    {
        // The IV is written once per message, and only when encrypting.
        if (!ivPending || decrypting)
            return 0;
        System.arraycopy(ivBuffer, 0, out, off, BLOCK_SIZE);
        ivPending = false;
        return BLOCK_SIZE;
    }

    private int step(byte[] in, int off, int len, byte[] out, int outOff)
    {
        try
        {
            return transform.transform(in, off, len, out, outOff);
        }
        catch (AuthException e)
        {
            // A failed step drops the message, so the next call starts a new one.
            transform = null;
            throw new ZlibFormatException(decrypting ? 2802 : 2801, e.getMessage());
        }
    }

    private byte[] finishTransform(byte[] in, int off, int len)
    {
        try
        {
            return transform.transformFinal(in, off, len);
        }
        catch (AuthException e)
        {
            throw new ZlibFormatException(decrypting ? 2802 : 2801, e.getMessage());
        }
        finally
        {
            // The next message starts afresh, with a new IV.
            transform = null;
            ivPending = false;
        }
    }

    private static byte[] join(byte[] first, int firstLength, byte[] second)
    {
        // The first firstLength bytes of first, then all of second.
        byte[] out = Arrays.copyOf(first, firstLength + second.length);
        System.arraycopy(second, 0, out, firstLength, second.length);
        return out;
    }
}
