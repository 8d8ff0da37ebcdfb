package NorvaNo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Reads ASN.1 DER data (the encoding of Kerberos and PKIX messages) element by element.
 * {@link #beginRecord(int)} enters a constructed element (a SEQUENCE, or an explicit tag such as
 * [0] = 0xA0) and {@link #endRecord()} leaves it, skipping what was not read.
 */
class ResponseReader {
    private final byte[] data;
    private int pos;
    private final Deque<Integer> ends = new ArrayDeque<>();
    private int mark = -1;

    public ResponseReader(byte[] data) {
        this.data = data;
        // The outermost bound is the whole array; endRecord never pops it, so reads always stay
        // within data.
        this.ends.push(data.length);
    }

    private int end() {
        return ends.peek();
    }

    /** True while the current constructed element has more content. */
    public boolean hasMore() {
        return pos < end();
    }

    /** The tag byte of the next element, for example 0x30 or 0xA1. */
    public int peekTag() {
        if (!hasMore())
            throw new IllegalStateException("No more DER elements.");
        return data[pos] & 0xFF;
    }

    /**
     * The kind of the next element: 1 BOOLEAN, 2 INTEGER or ENUMERATED, 3 BIT STRING, 4 OCTET
     * STRING, 5 NULL, 6 text (any character string type, read with {@link #readString()}),
     * 7 constructed (SEQUENCE, SET or a tagged element), 0 anything else.
     */
    public int peekType() {
        int tag = peekTag();
        // The constructed bit is tested first, so 0x30 (SEQUENCE) and 0xA0 ([0]) give 7 whatever
        // their class.
        if ((tag & 0x20) != 0)
            return 7;
        // Primitive elements of application, context or private class have no fixed meaning here.
        if ((tag & 0xC0) != 0)
            return 0;
        switch (tag) {
            case 0x01: return 1;
            case 0x02: case 0x0A: return 2;
            case 0x03: return 3;
            case 0x04: return 4;
            case 0x05: return 5;
            case 0x0C: case 0x12: case 0x13: case 0x14: case 0x16: case 0x1A: case 0x1B: case 0x1E:
                return 6;
            default: return 0;
        }
    }

    // Reads the tag and the length; returns the content length, pos at the content.
    private int header(int expectedTag) {
        int tag = peekTag();
        if (expectedTag >= 0 && tag != expectedTag)
            throw new IllegalStateException("DER tag 0x" + Integer.toHexString(tag) + " where 0x"
                    + Integer.toHexString(expectedTag) + " was expected.");
        pos++;
        if ((tag & 0x1F) == 0x1F) {
            // High tag numbers continue in following bytes while the top bit is set.
            while ((data[pos++] & 0x80) != 0) {
                // high tag number continues
            }
        }
        int first = data[pos++] & 0xFF;
        int len;
        if (first < 0x80) {
            len = first;
        } else {
            int n = first & 0x7F;
            // Zero is the indefinite length, which DER does not allow; more than four bytes cannot
            // fit an int.
            if (n == 0 || n > 4)
                throw new IllegalStateException("Unsupported DER length form.");
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (data[pos++] & 0xFF);
        }
        // Checked against the innermost open element, so a child can never run past its parent.
        if (len < 0 || pos + len > end())
            throw new IllegalStateException("DER element longer than its container.");
        return len;
    }

    private byte[] content(int expectedTag) {
        int len = header(expectedTag);
        byte[] b = Arrays.copyOfRange(data, pos, pos + len);
        pos += len;
        return b;
    }

    /** Enters a SEQUENCE. */
    public void beginRecord() {
        beginRecord(0x30);
    }

    /** Enters the constructed element with the given tag byte. */
    public void beginRecord(int tag) {
        int len = header(tag);
        ends.push(pos + len);
    }

    /** Leaves the element entered last, skipping its unread content. */
    public void endRecord() {
        if (ends.size() <= 1)
            throw new IllegalStateException("endRecord without beginRecord.");
        // Jumping to the recorded end skips whatever was left unread inside.
        pos = ends.pop();
    }

    /** Steps over the tag and length of the next element, into its content. */
    public void skipTag() {
        header(-1);
    }

    /** Steps over the next element whole. */
    public void skipElement() {
        int len = header(-1);
        pos += len;
    }

    public int readInt() {
        return (int) integer(0x02);
    }

    public int readEnumerated() {
        return (int) integer(0x0A);
    }

    private long integer(int tag) {
        byte[] b = content(tag);
        if (b.length == 0 || b.length > 8)
            throw new IllegalStateException("DER integer of " + b.length + " bytes.");
        // The first byte is sign-extended: 0xFF gives -1, while 0x00 0x80 gives 128.
        long v = b[0];
        for (int i = 1; i < b.length; i++)
            v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    public boolean readBoolean() {
        byte[] b = content(0x01);
        // Any non-zero byte counts as true; empty content reads as false.
        return b.length > 0 && b[0] != 0;
    }

    public byte[] readOctets() {
        return content(0x04);
    }

    /** The bits of a BIT STRING (without its unused-bits count). */
    public byte[] readBitString() {
        byte[] b = content(0x03);
        // The first content byte is the unused-bits count, not data.
        return b.length == 0 ? b : Arrays.copyOfRange(b, 1, b.length);
    }

    /** The content of the next element, whatever its tag. */
    public byte[] readContent() {
        return content(-1);
    }

    /** An OBJECT IDENTIFIER in dotted form, for example "1.2.840.113549.1.1.11". */
    public String readObjectId() {
        byte[] b = content(0x06);
        StringBuilder sb = new StringBuilder();
        long value = 0;
        for (int i = 0; i < b.length; i++) {
            // Base-128 digits, high bit set on all but the last: 0x86 0xF7 0x0D gives 113549.
            value = (value << 7) | (b[i] & 0x7F);
            if ((b[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    // the first number holds the first two arcs
                    int first = value < 80 ? (int) (value / 40) : 2;
                    sb.append(first).append('.').append(value - 40L * first);
                } else {
                    sb.append('.').append(value);
                }
                value = 0;
            }
        }
        return sb.toString();
    }

    /** A string of any string type (UTF8String, IA5String, GeneralString ...). */
    public String readString() {
        int type = peekTag();
        if (peekType() != 6)
            throw new IllegalStateException("DER tag 0x" + Integer.toHexString(type) + " is not a string.");
        byte[] b = content(-1);
        // 0x1E is a BMPString (UTF-16BE) and 0x0C is UTF8String; the other types are read a byte
        // per character.
        if (type == 0x1E)
            return new String(b, StandardCharsets.UTF_16BE);
        return new String(b, type == 0x0C ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    /** Remembers the current position for {@link #markedBytes()}. */
    public void markStart() {
        mark = pos;
    }

    /** The encoded bytes from the mark to the current position. */
    public byte[] markedBytes() {
        if (mark < 0)
            throw new IllegalStateException("markedBytes without markStart.");
        // The bytes include the tags and lengths of the elements read since the mark.
        return Arrays.copyOfRange(data, mark, pos);
    }
}
