package NorvaNo;

import java.util.Hashtable;

/**
 * The row numbering of a parser kept between pages (state-store key "jsonsavedindexes"), so that
 * generated key columns go on counting where the last page stopped.
 */
public class SavedIndexes {
    /** Repeat-element path to the number of elements seen so far. */
    public Hashtable<String, Integer> indexes;
}
