/*
 * Decompresses a zlib stream. It checks the two-byte header, passes the compressed data through
 * the inherited inflater, and keeps an Adler-32 over every decompressed byte that read returns.
 * The header can be checked in the constructor or, when deferred, on the first read;
 * setHeaderRead(true) skips it. When the base class reaches the trailer, verifyTrailer compares
 * the four trailer bytes with the running checksum.
 */
package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends InflaterStreamBase
{
    /**
     * The zlib trailer holds a four-byte Adler-32 value.
     */
    private static int CHECKSUM_LENGTH = 4;
    private boolean headerRead = false;
    private Adler32Checksum checksum = new Adler32Checksum();

    public ZlibInputStream(InputStream ins)
    throws IOException
    {
        this(ins, true);
    }

    /**
     * The parameter shadows the field. When true, the header is read now and the field is set;
     * when false, the field stays false and the first read checks the header.
     */
    public ZlibInputStream(InputStream ins, boolean headerRead)
    throws IOException
    {
        super(ins, new Inflater(), 4096);

        if (headerRead)
        {
            readZlibHeader();
        }
    }

    public void readZlibHeader()
    throws IOException
    {
        // Reading the header consumes two bytes from the underlying stream. A stream that ends
        // before either byte throws.
        int CMF = input.read();
        if(CMF == -1)
        {
            throw new IOException("The ZLIB header is invalid.");
        }

        int FLG = input.read();
        if(FLG == -1)
        {
            throw new IOException("The ZLIB header is invalid.");
        }

        // The low four bits of CMF give the compression method, and only 8 (deflate) is accepted.
        if ((CMF & 0x0F) != 8)
        {
            throw new IOException("Unsupported compression algorithm, or stream is not in zlib format.");
        }

        // CINFO is masked but not shifted, so values run from 0x00 to 0xF0. The test rejects CINFO
        // 8 and above, for example 0x70 (112) passes and 0x80 (128) fails.
        int CINFO = CMF & 0xF0;
        if (CINFO > 127)
        {
            throw new IOException("Unsupported LZ77 window size.");
        }

        // Bit 5 of FLG marks a preset dictionary, which cannot be supplied here.
        int FDICT = FLG & 0x20;
        if (FDICT == 32)
        {
            throw new IOException("Dictionaries are not supported.");
        }

        // CMF and FLG read as a 16-bit number must be a multiple of 31. For example, 0x78 0x9C
        // gives 120*256+156 = 30876 = 31*996.
        int i = (CMF * 256) + FLG;
        if (i % 31 != 0)
        {
            throw new IOException("FCHECK value is incorrect.");
        }

        // The inherited position counter is advanced past the two header bytes.
        position += 2;
        headerRead = true;
    }

    public void setHeaderRead(boolean truth)
    {
        headerRead = truth;
    }
    
    @Override
    public int read(byte[] buffer, int offset, int len)
    throws IOException
    {
        if (!headerRead)
        {
            readZlibHeader();
        }

        int i = super.read(buffer, offset, len);
        // Only the bytes actually returned are added to the checksum. End of stream or zero bytes
        // leave it unchanged.
        if (i > 0)
        {
            checksum.update(buffer, offset, i);
        }
        return i;
    }
    
    @Override
    protected void verifyTrailer()
    throws IOException
    {
        // The trailer is compared byte by byte with the running checksum, and the first differing
        // byte throws a format error.
        byte[] trailerBytes = readBytes(CHECKSUM_LENGTH);
        byte[] checksumValue = checksum.toBytes();

        for (int i = 0; i < trailerBytes.length; i++)
        {
            if (trailerBytes[i] != checksumValue[i])
            {
                throw new ZlibFormatException(127, "The Adler-32 checksum is incorrect.");
            }
        }
    }    
}
