package NorvaNo;

import java.io.File;
import java.util.Hashtable;

import rssbus.RSBException;

/**
 * The configuration part of the engine-side connection: catalog and schema names, the Location
 * folder of table scripts, naming flags, connection variables and the ProviderPermissions check.
 */
public abstract class ConnectionConfig extends BaseConnection {
    /** Catalog and schema reported when no customised name is set. */
    static final String DEFAULT_NAME = "REST";

    /** Connection variables (@name values), shared by the statements of the connection. */
    protected final Hashtable<String, Object> variables;

    /** Tables the connection keeps in memory (ErrorInfo ...), shared by every view of it. */
    private final TableStore tableStore;

    protected ConnectionConfig(String kind, String connectionString, Hashtable<String, Object> settings,
                               Hashtable<String, Object> rawSettings) {
        super(kind, connectionString, settings, rawSettings);
        // A new connection starts with no variables and its own table store; only the copying
        // constructor shares them.
        this.variables = new Hashtable<String, Object>();
        this.tableStore = new TableStore();
    }

    protected ConnectionConfig(ConnectionConfig other) {
        super(other);
        // The copy shares the variables table and the table store instead of copying them, so a
        // variable set through either view is seen by both.
        this.variables = other.variables;
        this.tableStore = other.tableStore;
    }

    /** The tables the connection keeps in memory. */
    public TableStore getTableStore() {
        return tableStore;
    }

    /** The catalog tables are reported under: CustomizedDefaultCatalogName, else "REST". */
    public String getDefaultCatalog() {
        String name = getProperty("CustomizedDefaultCatalogName");
        // An empty value counts as unset, so CustomizedDefaultCatalogName="" still reports "REST".
        return name == null || name.isEmpty() ? DEFAULT_NAME : name;
    }

    /** The schema tables are reported under: CustomizedDefaultSchemaName, else "REST". */
    public String getDefaultSchema() {
        String name = getProperty("CustomizedDefaultSchemaName");
        return name == null || name.isEmpty() ? DEFAULT_NAME : name;
    }

    /** Same as {@link #getDefaultCatalog()}. */
    public String getCatalog() {
        return getDefaultCatalog();
    }

    /** Same as {@link #getDefaultSchema()}. */
    public String getSchema() {
        return getDefaultSchema();
    }

    /** Same as {@link #getDefaultCatalog()}. */
    public String getSessionHandler() {
        return getDefaultCatalog();
    }

    /** Same as {@link #getDefaultSchema()}. */
    public String getConfigString() {
        return getDefaultSchema();
    }

    /** Same as {@link #getDefaultCatalog()}: the catalog discovery rows are stamped with. */
    public String getBaseCatalogName() {
        return getDefaultCatalog();
    }

    /** Same as {@link #getDefaultSchema()}: the schema discovery rows are stamped with. */
    public String getBaseSchemaName() {
        return getDefaultSchema();
    }

    /**
     * The schema whose scripts the connection uses when it names one with the Schema property;
     * empty for the generic REST schema.
     */
    public String getSchemaName() {
        String name = getProperty("Schema");
        // Null becomes "", so callers can compare the name without a null check.
        return name == null ? "" : name;
    }

    /**
     * The Location folder of table and procedure scripts as an absolute path: %NAME% parts are
     * replaced with environment values (APPDATA falls back to the user's home folder when the
     * environment has none), backslashes become the platform separator, and a relative path is
     * taken from the working directory.
     */
    public String resolveLocation() {
        return resolvePath(getProperty("Location"));
    }

    /**
     * A folder property's value (Location, CacheLocation) as an absolute path, resolved as
     * {@link #resolveLocation()} resolves Location; "" for none.
     */
    public static String resolvePath(String location) {
        if (location == null || location.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < location.length()) {
            char c = location.charAt(i);
            // A '%' with no closing '%' later in the text gives -1, and the character is copied as
            // written.
            int end = c == '%' ? location.indexOf('%', i + 1) : -1;
            // At least one character must lie between the two '%'. For "%%", the first '%' is
            // copied and the scan resumes at the second.
            if (end > i + 1) {
                String var = location.substring(i + 1, end);
                String value = System.getenv(var);
                if (value == null && "APPDATA".equalsIgnoreCase(var)) {
                    value = System.getProperty("user.home");
                }
                // An unknown variable is kept with its percent signs, so "%NOSUCH%\x" stays as
                // typed and is not dropped.
                sb.append(value == null ? location.substring(i, end + 1) : value);
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        String path = sb.toString();
        // Where backslash is already the separator nothing changes; elsewhere "a\b" becomes "a/b".
        if (File.separatorChar != '\\') {
            path = path.replace('\\', File.separatorChar);
        }
        // A relative path is taken against the working directory (user.dir).
        return new File(path).getAbsolutePath();
    }

    /** Same as {@link #resolveLocation()}. */
    public String getLocation() {
        return resolveLocation();
    }

    /** Same as {@link #resolveLocation()}. */
    public String getFileLocation() {
        return resolveLocation();
    }

    /** Same as {@link #resolveLocation()}: the folder the script files are listed from. */
    public String getCatalogDirectory() {
        return resolveLocation();
    }

    /** Same as {@link #resolveLocation()}: the folder script names are resolved against. */
    public String getBaseDirectory() {
        return resolveLocation();
    }

    /**
     * A path inside the Location folder (the folder with a trailing separator), so that its
     * directory part is the folder itself.
     */
    public String getScriptLocation() {
        String location = resolveLocation();
        // An empty Location stays "", so callers still see "none" rather than a lone separator.
        if (location.isEmpty() || location.endsWith(File.separator)) {
            return location;
        }
        return location + File.separator;
    }

    /** The parameters and result columns of a procedure, as the connection's session lists them. */
    public abstract ProcedureColumnList listProcedureColumns(String catalog, String schema, String procedure)
            throws Exception;

    /** True with QueryEngineMode=CaseSensitive: names and text compare with case. */
    public boolean isCaseSensitive() {
        String mode = getProperty("QueryEngineMode");
        // Surrounding spaces and letter case are ignored, so " casesensitive " also turns the mode
        // on.
        return mode != null && mode.trim().equalsIgnoreCase("CaseSensitive");
    }

    /** True when names are reported in upper case (UpperCaseIdentifiers). */
    public boolean isUpperCaseNames() {
        return getBoolSetting("UpperCaseIdentifiers", false);
    }

    /** True with QueryPassthrough: statements go to the scripts as written. */
    public boolean isBypass() {
        return getBoolSetting("QueryPassthrough", false);
    }

    /** True when columns are not read from the sys_tablecolumns script (IgnoreColumns). */
    public boolean isIgnoreColumns() {
        return getBoolSetting("IgnoreColumns", false);
    }

    /** The connection variables, by name without the "@". */
    public Hashtable<String, Object> getVariables() {
        return variables;
    }

    /** Same as {@link #getVariables()}. */
    public Hashtable<String, Object> getValues() {
        return variables;
    }

    /**
     * True when ProviderPermissions grants the permission: its default "All" grants every
     * permission; otherwise it lists the granted ones, separated by commas or semicolons.
     */
    public boolean hasPrivilege(String permission) {
        String granted = getProperty("ProviderPermissions");
        // An unset or blank value grants every permission, as the default "All" does.
        if (granted == null || granted.trim().isEmpty()) {
            return true;
        }
        // Entries are trimmed and compared without case. For example, "Read; Write" grants
        // "write", and "All" anywhere in the list grants everything.
        for (String p : granted.split("[,;]")) {
            String name = p.trim();
            if (name.equalsIgnoreCase("All") || name.equalsIgnoreCase(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws when ProviderPermissions does not grant the permission an operation needs.
     */
    public void checkPermission(String permission, String operation) throws RSBException {
        if (!hasPrivilege(permission)) {
            // The error code "PERMISSION" lets callers tell a refused permission from other script
            // errors.
            throw new RSBException("PERMISSION", "The operation [" + operation + "] requires the ["
                    + permission + "] permission, which ProviderPermissions does not grant.");
        }
    }

    /** Same as {@link #checkPermission(String, String)}. */
    public void checkFeature(String permission, String operation) throws RSBException {
        checkPermission(permission, operation);
    }

    /** Same as {@link #checkPermission(String, String)}. */
    public void requireFeature(String permission, String operation) throws RSBException {
        checkPermission(permission, operation);
    }

    /** Same as {@link #checkPermission(String, String)}. */
    public void logEvent(String permission, String operation) throws RSBException {
        checkPermission(permission, operation);
    }

    /** Same as {@link #checkPermission(String, String)}. */
    public void setOption(String permission, String operation) throws RSBException {
        checkPermission(permission, operation);
    }
}
