package NorvaNo;

import java.nio.charset.Charset;

import rssbus.RSBException;

/**
 * The character set of a text source, by name (utf-8, iso-8859-1, windows-1252, utf-16 ...).
 * Builds the decoders that turn the source's bytes into text.
 */
public class CharsetCodec
{
    private final Charset charset;

    /**
     * @throws RSBException when the name is not a character set this Java knows.
     */
    public CharsetCodec(String name) throws RSBException
    {
        // A null or blank name means utf-8. Spaces around a name are trimmed before the lookup.
        String n = (name == null || name.trim().isEmpty()) ? "utf-8" : name.trim();
        try
        {
            this.charset = Charset.forName(n);
        }
        catch (Exception e)
        {
            // Charset.forName throws for both an illegal and an unsupported name. Both become this
            // one RSBException.
            throw new RSBException("charset", "Unsupported character set: " + n + ".", e);
        }
    }

    public Charset getCharset()
    {
        return charset;
    }

    public String getName()
    {
        return charset.name();
    }

    /** A new decoder for one stream of bytes in this character set. */
    public ChunkDecoder createDecoder()
    {
        return new ChunkDecoder(charset);
    }
}
