package NorvaNo;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import rssbus.RSBException;

/**
 * Turns a stream of bytes, given chunk by chunk, into text. A character whose bytes are split
 * between two chunks is kept until its last byte arrives; a byte order mark at the start is
 * dropped. Bytes that are not valid in the character set become U+FFFD.
 */
public class ChunkDecoder
{
    private final CharsetDecoder decoder;
    private ByteBuffer pending = ByteBuffer.allocate(0);
    private boolean atStart = true;

    /**
     * @throws RSBException when the name is not a known character set.
     */
    public ChunkDecoder(String charsetName) throws RSBException
    {
        this(new CharsetCodec(charsetName).getCharset());
    }

    public ChunkDecoder(Charset charset)
    {
        this.decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /** Decodes count bytes of the chunk from offset; returns the text complete so far. */
    public String decode(byte[] chunk, int offset, int count)
    {
        ByteBuffer in;
        // Bytes left from a character split at the end of the last chunk go in front of this one.
        // Without them, the chunk is wrapped and not copied.
        if (pending.hasRemaining())
        {
            in = ByteBuffer.allocate(pending.remaining() + count);
            in.put(pending);
            in.put(chunk, offset, count);
            in.flip();
        }
        else
        {
            in = ByteBuffer.wrap(chunk, offset, count);
        }
        // The upper bound of chars for these bytes, plus slack. For example, 10 UTF-8 bytes get
        // room for 14 chars.
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * (double) decoder.maxCharsPerByte()) + 4);
        // endOfInput false leaves an incomplete trailing sequence unread in `in`, instead of
        // replacing it.
        decoder.decode(in, out, false);
        out.flip();
        // Whatever the decoder left unread is kept for the next chunk or for finish.
        pending = ByteBuffer.allocate(in.remaining());
        pending.put(in);
        pending.flip();
        return dropMark(out.toString());
    }

    /** Ends the stream: bytes still held (an incomplete character) are decoded as they are. */
    public String finish()
    {
        CharBuffer out = CharBuffer.allocate(pending.remaining() * 2 + 4);
        // endOfInput true makes the decoder replace an incomplete tail with U+FFFD.
        decoder.decode(pending, out, true);
        decoder.flush(out);
        out.flip();
        pending = ByteBuffer.allocate(0);
        return dropMark(out.toString());
    }

    private String dropMark(String text)
    {
        // Only the first non-empty text is checked for the mark. A first chunk that is held back
        // whole does not use up the check.
        if (atStart && !text.isEmpty())
        {
            atStart = false;
            if (text.charAt(0) == '\uFEFF')
            {
                return text.substring(1);
            }
        }
        return text;
    }
}
