package NorvaNo;

import java.util.ArrayList;
import java.util.List;

import rssbus.RSBException;

/**
 * What discovering one URI found: the tables its content holds (or the entries of a folder), or
 * the error that reading it raised.
 */
public class DiscoveryOperationResult {
    private final String uri;
    private final List<String> tables;
    private final RSBException error;

    private DiscoveryOperationResult(String uri, List<String> tables, RSBException error) {
        this.uri = uri;
        // A failure gets an empty list, so getTables never returns null.
        this.tables = tables == null ? new ArrayList<String>() : tables;
        this.error = error;
    }

    /** The URI was read; the names are the tables (or folder entries) found in it. */
    public static DiscoveryOperationResult success(String uri, List<String> tables) {
        return new DiscoveryOperationResult(uri, tables, null);
    }

    /** Reading the URI failed with the error. */
    public static DiscoveryOperationResult failure(String uri, RSBException error) {
        return new DiscoveryOperationResult(uri, null, error);
    }

    public String getUri() {
        return uri;
    }

    public List<String> getTables() {
        // The list given to success is kept as it is, not copied.
        return tables;
    }

    public RSBException getError() {
        return error;
    }

    public boolean isSuccess() {
        // Success means only that there is no error. It may still have no tables.
        return error == null;
    }
}
