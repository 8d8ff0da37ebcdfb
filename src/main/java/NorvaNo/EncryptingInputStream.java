/*
 * Decrypts a stream as it is read: up to 8192 bytes of ciphertext at a time are taken from the
 * wrapped stream and passed to the cipher engine, and the plain bytes it returns are handed out
 * until used up. When the wrapped stream ends, a last decrypt call flushes the engine and checks
 * the padding.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what EncryptingOutputStream2 wrote: AES-CBC with PKCS7 padding, its IV in the first 16
 * bytes, and serves the plain data. A wrong key or damaged data fails at the end with an
 * IOException (the padding check).
 */
class EncryptingInputStream extends InputStream
{
    private final InputStream in;
    private final CipherEngine cipher = new CipherEngine();
    private final byte[] chunk = new byte[8192];
    private byte[] plain = new byte[0];
    private int plainPos = 0;
    private boolean finished = false;

    public EncryptingInputStream(InputStream in, byte[] key)
    {
        this.in = in;
        cipher.setMode("CBC");
        cipher.setPadding("PKCS7");
        cipher.setKey(key);
        cipher.setOptions("IncludeIV=true");
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        // Each single-byte read allocates a one-byte array and goes through the bulk read, so the
        // buffering and end-of-data logic lives in one place.
        return read(one, 0, 1) == -1 ? -1 : (one[0] & 0xFF);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        // The loop keeps filling while a chunk yields no plain bytes, so an empty result from the
        // engine is not taken as end of data; -1 comes only after the final flush has been served.
        while (plainPos >= plain.length)
        {
            if (finished)
                return -1;
            fill();
        }
        int n = Math.min(len, plain.length - plainPos);
        System.arraycopy(plain, plainPos, b, off, n);
        plainPos += n;
        return n;
    }

    private void fill() throws IOException
    {
        int n = in.read(chunk, 0, chunk.length);
        try
        {
            if (n < 0)
            {
                // The flag is set before the final call, so even if that call throws, no later
                // read asks the wrapped stream or the engine for more.
                finished = true;
                plain = cipher.decrypt(new byte[0], true);
            }
            else
            {
                byte[] data = new byte[n];
                System.arraycopy(chunk, 0, data, 0, n);
                plain = cipher.decrypt(data, false);
            }
        }
        catch (ZlibFormatException e)
        {
            throw new IOException("Cannot decrypt the protected file: " + e.getMessage(), e);
        }
        plainPos = 0;
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
