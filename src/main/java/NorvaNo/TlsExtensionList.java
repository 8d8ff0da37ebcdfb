package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * The extensions block of a TLS handshake message: a two-byte total length, then each extension
 * as a two-byte type, a two-byte length and its body.
 */
class TlsExtensionList {
    private final List<TlsExtension> items = new ArrayList<>();

    /** The first extension of the given type, or null. */
    public TlsExtension find(int type) {
        for (TlsExtension e : items) {
            // When a type repeats, the earlier extension wins.
            if (e.type == type)
                return e;
        }
        return null;
    }

    public void add(TlsExtension e) {
        items.add(e);
    }

    /** Reads the block at the reader's position, replacing the extensions held. */
    public void parse(ProtoWriter reader) {
        items.clear();
        int total = reader.readUnsignedShort();
        // The block is read out by its declared total first, so the loop stays inside it and
        // whatever follows the block is left in reader.
        ProtoWriter block = new ProtoWriter(reader.readBytes(total));
        while (block.remaining() > 0) {
            int type = block.readUnsignedShort();
            byte[] data = block.readBytes(block.readUnsignedShort());
            items.add(new TlsExtension(type, data));
        }
    }

    public byte[] toByteArray() {
        ProtoWriter body = new ProtoWriter();
        for (TlsExtension e : items) {
            body.writeUnsignedShort(e.type);
            body.writeUnsignedShort(e.data.length);
            body.writeBytes(e.data);
        }
        ProtoWriter out = new ProtoWriter();
        // The total is the body's size. One extension with a 3-byte body makes a 7-byte body and a
        // 9-byte block.
        out.writeUnsignedShort(body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
