package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings of a workload identity federation: a connection property (AWSWorkloadIdentityConfig
 * or AzureWorkloadIdentityConfig) holds the credentials of the other cloud as a list of
 * "name=value;" settings, for example "AuthScheme=AwsRootKeys;AWSAccessKey=...;AWSSecretKey=...".
 * Those values come first and values set later stay here; every other setting is the
 * connection's.
 */
public class WorkloadIdentitySettings extends ConnectionSettings {
    private final Hashtable<String, String> overlay = new Hashtable<String, String>();

    /** Reads the property of the connection; a value that does not parse is an error. */
    public WorkloadIdentitySettings(ConnectionConfig connection, String propertyName) throws Exception {
        // The connection must also be a Connection2, else the cast throws.
        super((Connection2) connection);
        // A missing property is read as empty text.
        Hashtable<String, String> values = ConfigParser.parse(StringUtil.defaultIfEmpty(connection.getProperty(propertyName), ""));
        for (Enumeration<String> e = values.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            String value = values.get(name);
            // Hashtable takes no null values, so a null value is stored as ""; names go through
            // the same normalize as the lookups.
            overlay.put(normalize(name), value == null ? "" : value.trim());
        }
    }

    @Override
    public String getProperty(String name) {
        if (name != null) {
            // A value from the property wins over the connection's, even an empty one.
            String value = overlay.get(normalize(name));
            if (value != null) {
                return value;
            }
        }
        return super.getProperty(name);
    }

    @Override
    public void setProperty(String name, String value) {
        // Hashtable takes no null keys, so a null name is ignored.
        if (name == null) {
            return;
        }
        if (value == null) {
            // Removing the value lets the connection's own value show again; the connection is
            // never written to.
            overlay.remove(normalize(name));
        } else {
            overlay.put(normalize(name), value);
        }
    }

    /** Same as {@link #setProperty(String, String)}. */
    public void setSetting(String name, String value) {
        setProperty(name, value);
    }
}
