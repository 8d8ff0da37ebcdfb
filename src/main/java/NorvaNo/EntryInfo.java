package NorvaNo;

import java.util.Hashtable;

/**
 * What a path of a source names, as {@link Result2#getItemType(FileEntry)} tells: a file or a
 * folder, with the properties the source gave for it (none when it gave none).
 */
public class EntryInfo {
    public static enum EntryKind {
        FILE, DIRECTORY
    }

    private final EntryKind kind;
    private final Hashtable properties;

    public EntryInfo(EntryKind kind, Hashtable properties) {
        this.kind = kind;
        // Never null, so callers read properties without a check; a given table is stored as is,
        // so later changes to it show here.
        this.properties = properties == null ? new Hashtable() : properties;
    }

    public EntryKind getKind() {
        return kind;
    }

    public boolean isDirectory() {
        return kind == EntryKind.DIRECTORY;
    }

    public Hashtable getProperties() {
        return properties;
    }
}
