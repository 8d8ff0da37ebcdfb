package NorvaNo;

import java.util.HashMap;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The source of wasabi:// URIs.
 */
class WasabiProvider extends DriverType {
    public static final WasabiProvider INSTANCE = new WasabiProvider();

    private WasabiProvider() {
        super("wasabi", "wasabi://", false, false, true, false);
    }

    @Override
    public HashMap<String, String> parseUri(String uri) throws RSBException {
        return CloudUriHelper.parseUri(uri, getPrefix());
    }

    @Override
    public void configure(ConnectionBase connection, RSBContext context, RSBItem target) throws RSBException {
        // Region settings always use the default region value from RegionUtils.
        ItemHelper.applyRegionSettings(target, connection, RegionUtils.DEFAULT.getRegion());
    }

    @Override
    protected Result2 createStream(QueryExecutor2 connector, ExecuteRequest request) throws RSBException {
        return CloudUriHelper.createReader(connector, request);
    }
}
