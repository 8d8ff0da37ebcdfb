package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class CStringCodec {


    /**
     * Read a length field, then use that number to read the string.
     *
     * @param reader
     * @param charset
     * @return the string read
     * @throws Exception
     */
    public static String readRemaining(ByteReader reader, Charset charset) throws Exception {
        // The length prefix is a single byte from readByte, so the string read after it is sized
        // by that one byte.
        int length = reader.readByte();
        String ret = reader.readString(length, charset);
        return ret;
    }

    /**
     * <p>
     * Write the string with the C style.<br/>
     * The string is written in the given charset, ended with '0'.<br/>
     * </p>
     *
     * @param writer
     * @param toWrite
     * @param charset
     * @throws Exception
     */
    public static void writeZeroTerminated(ByteWriter writer, String toWrite, Charset charset) throws Exception {
        // The terminator is appended to the text before encoding, so it is written in the given
        // charset and takes that charset's width for a zero character.
        toWrite += "\0";
        writer.writeString(toWrite, charset);
    }

    /**
     * <p>
     * Read an unsigned integer which is 4-byte long.<br/>
     * In the C style, it is little-endian.
     * </p>
     *
     * @param reader
     * @return
     * @throws IOException
     */
    public static long readUInt32(ByteReader reader) throws IOException {
        long b1 = reader.readUnsignedByte();
        long b2 = reader.readUnsignedByte();
        long b3 = reader.readUnsignedByte();
        long b4 = reader.readUnsignedByte();

        // Bytes arrive least significant first; for bytes 01 02 03 04 this yields 0x04030201.
        // Using long keeps values above 0x7FFFFFFF positive.
        long ret = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
        return ret;
    }

    public static long MASK_24BIT = 0x0FFFFFF;

    /**
     * Reads until a run of terminatorSize zero bytes or the end of input; the terminator is not
     * part of the result. With no terminator, all remaining bytes are decoded.
     */
    public static String readCString(ByteReader reader, Charset charset, int terminatorSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (reader.hasMore()) {
            int cur = reader.readUnsignedByte();
            if (cur == 0) {
                boolean isC = true;
                // For a multi-byte terminator the next bytes must also be zero; the check stops at
                // the first non-zero byte and that byte is consumed by the check.
                for (int i = 1; i < terminatorSize; i++) {
                    int next = reader.readUnsignedByte();
                    if (next != 0) {
                        isC = false;
                        for (int j = 0; j < i; j++) {
                            out.write(0);
                        }
                        cur = next;
                        break;
                    }
                }
                if (isC) {
                    break;
                }
            }
            // Non-terminator bytes are kept; after zero bytes that turn out not to start a
            // terminator, the byte that ended the check also reaches here.
            out.write(cur);
        }

        // decode the bytes by the specific charset
        byte[] bs = out.toByteArray();
        String ret = ByteReader.decodeString(bs, 0, bs.length, charset);
        return ret;
    }

}
