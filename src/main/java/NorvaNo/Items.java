package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Makes items outside a running script: empty ones and writable copies.
 */
public final class Items {
    private Items() {
    }

    /** A new, empty, writable item. */
    public static RSBItem newItem() {
        return new RsbItemAdapter(new AttributeMap(), true);
    }

    /** A writable copy of the item's attributes (an empty item for null). */
    public static RSBItem copy(RSBItem item) throws RSBException {
        // A new item is made even for null, so callers always get a writable item back.
        RSBItem copy = newItem();
        if (item != null) {
            StringUtil.copyAttributes(item, copy, false);
        }
        return copy;
    }
}
