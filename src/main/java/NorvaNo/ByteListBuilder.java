/*
 * Builds text for a typed value: the base toString runs first, then each stored byte is appended
 * in formatted form after a comma and a space.
 */
package NorvaNo;

/**
 * Helper class for building a byte list string.
 */
class ByteListBuilder extends TypedValue2 {
    public ByteListBuilder() {
        super();

        this.initWithTypeAndFlag(22, 4, false);
        indent = 3;
     }

    public String toString() {
        super.toString();

        byte[] bytes = getBytes();
        for (int i = 0; i < getBytesLength(); i++) {
            text.append(", ");
            text.append(ByteUtils.formatByte(bytes[i]));
        }

        return text.asString();
    }
}
