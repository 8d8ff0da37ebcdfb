package NorvaNo;

import java.util.HashMap;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Implementation of UriKind for wasabi:// URIs.
 */
class WasabiProvider extends UriKind {
    public static final WasabiProvider INSTANCE = new WasabiProvider();

    private WasabiProvider() {
        super("wasabi", "wasabi://", false, false, true, false);
    }

    @Override
    public HashMap<String, String> parseUri(String uri) throws RSBException {
        return CloudUriHelper.parseUri(uri, getPrefix());
    }

    @Override
    public void applyConnectionSettings(ConnectionBase connection, RSBContext context, RSBItem target) throws RSBException {
        // Region settings always use the default region value from RegionUtils.
        ItemHelper.applyRegionSettings(target, connection, RegionUtils.DEFAULT.getRegion());
    }

    @Override
    protected ResultSetReader createReader(QueryExecutor2 connector, ExecuteRequest request) throws RSBException {
        return CloudUriHelper.createReader(connector, request);
    }
}
