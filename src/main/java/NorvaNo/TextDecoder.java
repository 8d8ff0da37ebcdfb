package NorvaNo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import rssbus.RSBException;

/**
 * The request of a local file read, and the detection of a file's character set from its first
 * bytes: a byte order mark (UTF-8, UTF-16, UTF-32), else UTF-8 when the bytes are valid UTF-8,
 * else the default.
 */
public class TextDecoder extends ExecuteRequest
{
    public TextDecoder(QueryExecutor2 context) throws RSBException
    {
        super(context);
    }

    /**
     * The character set of the data.
     *
     * @param defaultCodepage given back when the data is neither marked nor valid UTF-8
     * @param canUseUTF8 [0] is set to true when the data is UTF-8 (marked or valid)
     * @param charsRead [0] is set to the length of the byte order mark (to skip), else 0
     */
    public static String detectEncoding(byte[] data, String defaultCodepage, boolean[] canUseUTF8, int[] charsRead)
    {
        // Both out values are reset first, so values from an earlier call never carry over.
        canUseUTF8[0] = false;
        charsRead[0] = 0;
        int n = data == null ? 0 : data.length;
        if (n >= 4 && (data[0] & 0xFF) == 0x00 && (data[1] & 0xFF) == 0x00 && (data[2] & 0xFF) == 0xFE && (data[3] & 0xFF) == 0xFF)
        {
            // charsRead counts the bytes of the mark to skip, not characters.
            charsRead[0] = 4;
            return "UTF-32BE";
        }
        // Must come before the UTF-16LE test, since FF FE 00 00 also starts with the UTF-16LE mark
        // FF FE.
        if (n >= 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE && data[2] == 0 && data[3] == 0)
        {
            charsRead[0] = 4;
            return "UTF-32LE";
        }
        if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
        {
            canUseUTF8[0] = true;
            charsRead[0] = 3;
            return "utf-8";
        }
        // canUseUTF8 stays false for the UTF-16 and UTF-32 marks.
        if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
        {
            charsRead[0] = 2;
            return "UTF-16BE";
        }
        if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
        {
            charsRead[0] = 2;
            return "UTF-16LE";
        }
        try
        {
            // Without a mark, the whole data is decoded strictly; one malformed byte sequence
            // gives the default instead. Null or empty data decodes without error, so it is
            // reported as UTF-8.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data == null ? new byte[0] : data));
            canUseUTF8[0] = true;
            return "utf-8";
        }
        catch (CharacterCodingException e)
        {
            return defaultCodepage;
        }
    }
}
