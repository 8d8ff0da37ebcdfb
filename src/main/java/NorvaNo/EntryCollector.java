package NorvaNo;

import java.util.ArrayList;

/**
 * The entries of a listing, in the order found. A listing of a folder inside an archive is added
 * whole with {@link #add(EntryCollector)}.
 */
public class EntryCollector extends ArrayList<FileEntry> {
    private static final long serialVersionUID = 1L;

    /** Adds the entries of another listing. */
    public boolean add(EntryCollector entries) {
        // True only when the other listing had entries; a null listing throws
        // NullPointerException.
        return addAll(entries);
    }
}
