package NorvaNo;

import rssbus.RSBCallback;
import rssbus.RSBItem;

/**
 * A callback that drops every item: for calls made only for their side effects or to see that
 * they succeed.
 */
public class EmptyCallback implements RSBCallback {
    /**
     * Does nothing, so every item is discarded and no result builds up.
     */
    @Override
    public void fireItem(RSBItem item) {
    }
}
