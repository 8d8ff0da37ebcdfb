package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Decodes text in pieces: the encoding type is 1 (Base64), 2 (quoted-printable), 3 (URL
 * encoding), 8 (hexadecimal) or 14 (Base64 with the URL alphabet). Each piece is set with
 * setInput and decoded with decode(last); the decoded bytes go to the sink's writeData, and an
 * incomplete group at the end of a piece waits for the next one. Input that is no valid text of
 * the encoding fails with code 500.
 */
class StreamDecoder {

    private final ValueSink sink;
    private int encodingType = 1;
    private byte[] input = new byte[0];
    /**
     * The undecoded tail of earlier pieces, put in front of the next piece.
     */
    private byte[] carry = new byte[0];

    /**
     * @param sink   receives the decoded bytes
     * @param parent the component the decoder works for
     */
    StreamDecoder(ValueSink sink, Object parent) {
        this.sink = sink;
    }

    public void setEncodingType(int type) {
        if (type != 1 && type != 2 && type != 3 && type != 8 && type != 14) {
            throw new ZlibFormatException(500, "Unsupported encoding format.");
        }
        encodingType = type;
    }

    /** The next piece of text; null for none. */
    public void setInput(byte[] data) {
        input = data == null ? new byte[0] : data;
    }

    /** Decodes the piece set last; with last set, whatever is left must be complete. */
    public void decode(boolean last) {
        // The carried tail goes first, so a group split across pieces decodes whole.
        byte[] text = new byte[carry.length + input.length];
        System.arraycopy(carry, 0, text, 0, carry.length);
        System.arraycopy(input, 0, text, carry.length, input.length);
        // Cleared so that a second decode() without setInput works only on the carry.
        input = new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int used;
        switch (encodingType) {
        case 2:
            used = decodeQuotedPrintable(text, last, out);
            break;
        case 3:
            used = decodeUrl(text, last, out);
            break;
        case 8:
            used = decodeHex(text, last, out);
            break;
        // Types 1 and 14 land here; setEncodingType admits no other type.
        default:
            used = decodeBase64(text, last, out);
            break;
        }
        // Each decoder returns how many bytes it used; the rest waits for the next piece.
        carry = Arrays.copyOfRange(text, used, text.length);
        if (last && carry.length > 0) {
            // Cleared before throwing, so a later decode starts afresh.
            carry = new byte[0];
            throw new ZlibFormatException(500, "The encoded data ends in an incomplete group.");
        }
        // The sink is not called for pieces that decode to nothing.
        if (out.size() > 0) {
            sink.writeData(out.toByteArray());
        }
    }

    private int decodeBase64(byte[] text, boolean last, ByteArrayOutputStream out) {
        int bits = 0;
        int count = 0;
        int groupStart = 0;
        int pad = 0;
        for (int k = 0; k < text.length; k++) {
            int c = text[k] & 0xFF;
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=') {
                // Padding adds zero bits, and each "=" drops one output byte: "QQ==" gives one
                // byte.
                pad++;
                v = 0;
            } else if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
                // Whitespace before a group is consumed. Whitespace inside a group is carried with
                // it.
                if (count == 0) {
                    groupStart = k + 1;
                }
                continue;
            } else {
                throw new ZlibFormatException(500, "Invalid Base64 data.");
            }
            bits = (bits << 6) | v;
            if (++count == 4) {
                // Example: "QUJDR" writes three bytes and returns 4. "R" is carried, and "RA=="
                // completes it in a later piece.
                int n = 3 - pad;
                for (int s = 0; s < n; s++) {
                    // ByteArrayOutputStream.write keeps only the low 8 bits of the shifted value.
                    out.write(bits >> (16 - 8 * s));
                }
                bits = 0;
                count = 0;
                pad = 0;
                groupStart = k + 1;
            }
        }
        // Only type 14 may end without padding, and only on the last piece with 2 or 3 characters
        // (1 or 2 bytes). A lone leftover character fails as incomplete.
        if (count > 0 && last && encodingType == 14 && pad == 0 && count >= 2) {
            // Base64 for URLs may leave out the padding.
            bits <<= 6 * (4 - count);
            for (int s = 0; s < count - 1; s++) {
                out.write(bits >> (16 - 8 * s));
            }
            return text.length;
        }
        return count == 0 ? text.length : groupStart;
    }

    private int decodeHex(byte[] text, boolean last, ByteArrayOutputStream out) {
        int hi = -1;
        int groupStart = 0;
        for (int k = 0; k < text.length; k++) {
            char c = (char) (text[k] & 0xFF);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = Character.digit(c, 16);
            if (v < 0) {
                throw new ZlibFormatException(500, "Invalid hex data.");
            }
            // groupStart is the index of the high digit, so an odd digit is carried without the
            // whitespace before it.
            if (hi < 0) {
                hi = v;
                groupStart = k;
            } else {
                out.write((hi << 4) | v);
                hi = -1;
            }
        }
        return hi < 0 ? text.length : groupStart;
    }

    private int decodeUrl(byte[] text, boolean last, ByteArrayOutputStream out) {
        int k = 0;
        while (k < text.length) {
            int c = text[k] & 0xFF;
            if (c == '%') {
                // A "%" without two bytes after it is carried; on the last piece it fails as
                // incomplete.
                if (k + 2 >= text.length) {
                    return k;
                }
                out.write(hexPair(text, k + 1));
                k += 3;
            } else {
                // "+" decodes to a space, as in form encoding.
                out.write(c == '+' ? ' ' : c);
                k++;
            }
        }
        return k;
    }

    private int decodeQuotedPrintable(byte[] text, boolean last, ByteArrayOutputStream out) {
        int k = 0;
        while (k < text.length) {
            int c = text[k] & 0xFF;
            if (c != '=') {
                out.write(c);
                k++;
                continue;
            }
            if (k + 2 >= text.length) {
                // "=" or "=X" at the end waits for more text, unless it is a soft line break.
                if (k + 1 < text.length && text[k + 1] == '\n') {
                    k += 2;
                    continue;
                }
                // On the last piece a lone "=" at the end is dropped as a soft break.
                if (last && k + 1 == text.length) {
                    return text.length;
                }
                return k;
            }
            // The soft line breaks "=\r\n" and "=\n" write nothing.
            if (text[k + 1] == '\r' && text[k + 2] == '\n') {
                k += 3;
            } else if (text[k + 1] == '\n') {
                k += 2;
            } else {
                out.write(hexPair(text, k + 1));
                k += 3;
            }
        }
        return k;
    }

    private static int hexPair(byte[] text, int at) {
        int hi = Character.digit((char) (text[at] & 0xFF), 16);
        int lo = Character.digit((char) (text[at + 1] & 0xFF), 16);
        if (hi < 0 || lo < 0) {
            throw new ZlibFormatException(500, "Invalid escape in the encoded data.");
        }
        return (hi << 4) | lo;
    }
}
