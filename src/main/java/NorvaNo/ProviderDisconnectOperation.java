package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * jsonproviderDisconnect and xmlproviderDisconnect ({@link Json}, {@link Xml}): when a
 * connection closes, drops what the JSON or XML reads of the connection kept between statements
 * in its state store (the saved paging indexes of the parser, and for JSON the paged get
 * operation), so that nothing of the closed connection is resumed later.
 */
public class ProviderDisconnectOperation implements RSBOperation {
    private final String[] stateKeys;

    protected ProviderDisconnectOperation(String... stateKeys) {
        this.stateKeys = stateKeys;
    }

    /** jsonproviderDisconnect. */
    public static class Json extends ProviderDisconnectOperation {
        public Json() {
            // These keys must match the ones the JSON read stores under, or its state outlives the
            // connection.
            super("jsonsavedindexes", "getop");
        }
    }

    /** xmlproviderDisconnect. */
    public static class Xml extends ProviderDisconnectOperation {
        public Xml() {
            super("xmlsavedindexes");
        }
    }

    @Override
    public String info() {
        // No description is published for this operation.
        return "";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        Object store = context.getObject("statestore");
        // With no state store, or a store of another type, there is nothing to drop.
        if (!(store instanceof StateStore)) {
            return;
        }
        for (String key : stateKeys) {
            ((StateStore) store).remove(key);
        }
    }
}
