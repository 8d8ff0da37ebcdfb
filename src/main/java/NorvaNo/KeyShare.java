package NorvaNo;

/**
 * A TLS 1.3 KeyShareEntry: a named group (29 x25519, 23 secp256r1, 24 secp384r1, 25 secp521r1)
 * and the public key exchange value. An entry with an empty value offered to the handshake
 * names the group the engine makes its key pair for.
 */
class KeyShare {
    /**
     * Without load, the entry names x25519 (29) with an empty value.
     */
    public int group = 29;
    public byte[] keyExchange = new byte[0];

    /** Reads an entry: two-byte group, two-byte length, the value. */
    public void load(byte[] entry) {
        ProtoWriter r = new ProtoWriter(entry);
        group = r.readUnsignedShort();
        // The length comes before the value, so a value holds at most 65535 bytes.
        keyExchange = r.readBytes(r.readUnsignedShort());
    }

    public byte[] getEncoded() {
        ProtoWriter w = new ProtoWriter();
        w.writeUnsignedShort(group);
        // A 32-byte x25519 value encodes as group 0x001D, length 0x0020 and the 32 bytes: 36 bytes
        // in all.
        w.writeUnsignedShort(keyExchange.length);
        w.writeBytes(keyExchange);
        return w.toByteArray();
    }
}
