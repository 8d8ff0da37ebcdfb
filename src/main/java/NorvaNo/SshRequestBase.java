package NorvaNo;

/**
 * The type-specific data of SSH channel requests (RFC 4254: "subsystem", "exec", "pty-req",
 * "env" ...), written by the layouts {@link SshRequestFormats} registers.
 */
abstract class SshRequestBase {
    /**
     * The data of the request with the values, in the order of its layout: strings for s,
     * integers for i, booleans for f. Values past the layout are an error; missing ones end it.
     */
    static ProtoWriter pack(String request, Object... values) {
        // A layout's fields are split at commas after every "%" is removed, so "%s,%i,%f" gives
        // the fields s, i and f.
        String layout = FormatTable.layoutOf(request);
        if (layout == null) {
            throw new IllegalArgumentException("No layout for the SSH channel request " + request + ".");
        }
        String[] fields = layout.replace("%", "").split(",");
        if (values.length > fields.length) {
            throw new IllegalArgumentException("The SSH channel request " + request + " takes " + fields.length + " values.");
        }
        ProtoWriter out = new ProtoWriter();
        // Fewer values than fields write only the leading fields. An empty layout yields one blank
        // field, so any value fails.
        for (int i = 0; i < values.length; i++) {
            switch (fields[i].trim()) {
                case "s":
                    out.writeString(String.valueOf(values[i]));
                    break;
                case "i":
                    // A value that is not a Number fails with ClassCastException.
                    out.writeInt(((Number) values[i]).intValue());
                    break;
                case "f":
                    // Only Boolean.TRUE writes 1; anything else, null included, writes 0.
                    out.writeByte(Boolean.TRUE.equals(values[i]) ? 1 : 0);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown field " + fields[i] + " in the layout of " + request + ".");
            }
        }
        return out;
    }
}
