package NorvaNo;

/**
 * Passes each data table to a callback as a copy the callback may modify and keep. With a null
 * callback, rows are dropped without notice.
 */
public class CallbackItemSink implements ItemHandler {
    private rssbus.RSBCallback callback = null;

    public CallbackItemSink(rssbus.RSBCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItem(ContextBuilder context, AttributeMap dt)
            throws rssbus.RSBException {
        if (callback != null) {
            // A copy: the pushed item is cleared after the callback, and callbacks may keep it.
            RsbItemAdapter item = new RsbItemAdapter(AttributeMap.copyOf(dt, true));
            item.setWritable(true);
            callback.fireItem(item);
        }
    }
}
