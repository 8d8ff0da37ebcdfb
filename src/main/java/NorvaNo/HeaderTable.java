/*
 * Encodes and decodes HPACK header blocks against one shared state: the static table, a
 * newest-first dynamic table, its byte size and its size limit. encode looks up each header with
 * find, then writes either an indexed field or a literal that is also added to the dynamic table.
 * decode reads each representation in turn, resolves indices through entry, and applies size
 * updates and indexed literals to the same table. The decoder's table stays in step with the peer
 * only if blocks are decoded in the order they were sent.
 */
package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One direction of HTTP/2 header compression (HPACK, RFC 7541): the static table, the dynamic
 * table of this direction (4096 bytes) and the encoding of header blocks. Strings are written as
 * they are (no Huffman coding); blocks with Huffman-coded strings cannot be read.
 */
class HeaderTable {
    /**
     * The 61 static entries; index i maps to STATIC[i - 1], so index 2 is ":method GET". Dynamic
     * entries start at index 62.
     */
    private static final String[][] STATIC = {
        {":authority", ""}, {":method", "GET"}, {":method", "POST"}, {":path", "/"},
        {":path", "/index.html"}, {":scheme", "http"}, {":scheme", "https"}, {":status", "200"},
        {":status", "204"}, {":status", "206"}, {":status", "304"}, {":status", "400"},
        {":status", "404"}, {":status", "500"}, {"accept-charset", ""},
        {"accept-encoding", "gzip, deflate"}, {"accept-language", ""}, {"accept-ranges", ""},
        {"accept", ""}, {"access-control-allow-origin", ""}, {"age", ""}, {"allow", ""},
        {"authorization", ""}, {"cache-control", ""}, {"content-disposition", ""},
        {"content-encoding", ""}, {"content-language", ""}, {"content-length", ""},
        {"content-location", ""}, {"content-range", ""}, {"content-type", ""}, {"cookie", ""},
        {"date", ""}, {"etag", ""}, {"expect", ""}, {"expires", ""}, {"from", ""}, {"host", ""},
        {"if-match", ""}, {"if-modified-since", ""}, {"if-none-match", ""}, {"if-range", ""},
        {"if-unmodified-since", ""}, {"last-modified", ""}, {"link", ""}, {"location", ""},
        {"max-forwards", ""}, {"proxy-authenticate", ""}, {"proxy-authorization", ""},
        {"range", ""}, {"referer", ""}, {"refresh", ""}, {"retry-after", ""}, {"server", ""},
        {"set-cookie", ""}, {"strict-transport-security", ""}, {"transfer-encoding", ""},
        {"user-agent", ""}, {"vary", ""}, {"via", ""}, {"www-authenticate", ""},
    };

    /**
     * The newest entry is at the front, so it is always index 62, and eviction removes from the
     * back (the oldest).
     */
    private final LinkedList<String[]> dynamic = new LinkedList<>();
    /**
     * The sum of entrySize over the dynamic entries, kept in step by add and evict.
     */
    private int size;
    private int maxSize = 4096;

    /** Empties the dynamic table. */
    public void clear() {
        dynamic.clear();
        size = 0;
    }

    /**
     * Name and value bytes plus a 32-byte overhead; for example "content-type" and "text/html"
     * give 12 + 9 + 32 = 53.
     */
    private static int entrySize(String[] e) {
        return e[0].getBytes(StandardCharsets.UTF_8).length
                + e[1].getBytes(StandardCharsets.UTF_8).length + 32;
    }

    private void add(String name, String value) {
        String[] e = {name, value};
        // Adding at the front moves every older dynamic entry up by one index.
        dynamic.addFirst(e);
        size += entrySize(e);
        // An entry larger than maxSize empties the table, including itself.
        evict();
    }

    private void evict() {
        while (size > maxSize && !dynamic.isEmpty())
            size -= entrySize(dynamic.removeLast());
    }

    private String[] entry(int index) {
        if (index >= 1 && index <= STATIC.length)
            return STATIC[index - 1];
        // For example, index 62 gives d = 0, the newest entry.
        int d = index - STATIC.length - 1;
        if (index < 1 || d >= dynamic.size())
            throw new IllegalStateException("HPACK index " + index + " is not in the table.");
        return dynamic.get(d);
    }

    // 1-based index of the exact header (positive) or of its name only (negative), 0 if none.
    private int find(String name, String value) {
        // Keeps the first name-only match, so a static entry wins over a dynamic one with the same
        // name.
        int nameOnly = 0;
        for (int i = 0; i < STATIC.length + dynamic.size(); i++) {
            String[] e = i < STATIC.length ? STATIC[i] : dynamic.get(i - STATIC.length);
            if (e[0].equals(name)) {
                if (e[1].equals(value))
                    return i + 1;
                if (nameOnly == 0)
                    nameOnly = -(i + 1);
            }
        }
        return nameOnly;
    }

    /** Encodes headers (name, value pairs; names are sent in lower case) as a header block. */
    public byte[] encode(List<String[]> headers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] h : headers) {
            // Lower-casing lets names match the static table, since find compares strings exactly.
            String name = h[0].toLowerCase(java.util.Locale.ROOT);
            String value = h[1] == null ? "" : h[1];
            int idx = find(name, value);
            // A full match costs one byte while idx is below 127; ":method GET" is written as
            // 0x82.
            if (idx > 0) {
                writeInt(out, 0x80, 7, idx);
                continue;
            }
            // Literal with incremental indexing, with a 6-bit name index; 0 means the name follows
            // as a string.
            writeInt(out, 0x40, 6, idx < 0 ? -idx : 0);
            if (idx == 0)
                writeString(out, name);
            writeString(out, value);
            // The entry is added after it is written, the same point at which the decoder adds it
            // after reading.
            add(name, value);
        }
        return out.toByteArray();
    }

    /** Decodes a header block into name, value pairs, updating the dynamic table. */
    public List<String[]> decode(byte[] block) {
        List<String[]> headers = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < block.length) {
            int b = block[pos[0]] & 0xFF;
            if ((b & 0x80) != 0) {
                String[] e = entry(readInt(block, pos, 7));
                headers.add(new String[] {e[0], e[1]});
            } else if ((b & 0xE0) == 0x20) {
                maxSize = readInt(block, pos, 5);
                evict();
            } else {
                // 01 is incremental indexing; the other literal forms use a 4-bit prefix and are
                // not added to the table.
                boolean index = (b & 0xC0) == 0x40;
                int nameIndex = readInt(block, pos, index ? 6 : 4);
                String name = nameIndex == 0 ? readString(block, pos) : entry(nameIndex)[0];
                String value = readString(block, pos);
                headers.add(new String[] {name, value});
                if (index)
                    add(name, value);
            }
        }
        return headers;
    }

    private static void writeInt(ByteArrayOutputStream out, int flags, int prefix, int value) {
        // For example, with prefix 7 and value 130: max is 127, so flags|127 is written, then 3,
        // giving 0xFF 0x03 with flag 0x80.
        int max = (1 << prefix) - 1;
        if (value < max) {
            out.write(flags | value);
            return;
        }
        out.write(flags | max);
        value -= max;
        // Seven bits per byte, lowest group first; the high bit marks that more bytes follow.
        while (value >= 0x80) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readInt(byte[] b, int[] pos, int prefix) {
        int max = (1 << prefix) - 1;
        // The mask drops the flag bits that share the first byte.
        int value = b[pos[0]++] & max;
        if (value < max)
            return value;
        for (int shift = 0; ; shift += 7) {
            // The shift limit allows at most five continuation bytes.
            if (pos[0] >= b.length || shift > 28)
                throw new IllegalStateException("Bad HPACK integer.");
            int x = b[pos[0]++] & 0xFF;
            value += (x & 0x7F) << shift;
            if ((x & 0x80) == 0)
                return value;
        }
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeInt(out, 0, 7, b.length);
        out.write(b, 0, b.length);
    }

    private static String readString(byte[] b, int[] pos) {
        if (pos[0] >= b.length)
            throw new IllegalStateException("Truncated HPACK block.");
        // The Huffman bit is read before readInt masks it away.
        boolean huffman = (b[pos[0]] & 0x80) != 0;
        int len = readInt(b, pos, 7);
        if (huffman)
            throw new IllegalStateException("Huffman-coded HPACK strings are not supported.");
        // Refuses a length that runs past the end of the block.
        if (pos[0] + len > b.length)
            throw new IllegalStateException("Truncated HPACK block.");
        String s = new String(b, pos[0], len, StandardCharsets.UTF_8);
        pos[0] += len;
        return s;
    }
}
