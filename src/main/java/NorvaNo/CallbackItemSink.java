package NorvaNo;

/**
 * Passes each data table to a callback as an item the callback may modify. With a null callback,
 * rows are dropped without notice.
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
            RsbItemAdapter item = new RsbItemAdapter(dt);
            item.setWritable(true);
            callback.fireItem(item);
        }
    }
}
