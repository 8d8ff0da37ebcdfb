package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Root of the engine-side connection. It holds the merged connection settings under normalised
 * names (lower case, no spaces, no underscores except in "_persist_" names), so "Auth Scheme",
 * "auth_scheme" and "AuthScheme" all find the same value, and answers a name that was not given
 * with the default from the driver's property table. The concrete class is
 * {@link ConnectionSettings}; the classes between add the option, location and session parts.
 */
public abstract class ConnectionBase {
    protected final String kind;
    protected final String connectionString;
    /** Merged settings: defaults, info properties and the connection string. */
    protected final Hashtable<String, Object> settings;
    /** The settings as they came in, before defaults were merged. */
    protected final Hashtable<String, Object> rawSettings;

    /**
     * Filled once by tableDefaults() under the class lock and never replaced afterwards.
     */
    private static Hashtable<String, String> tableDefaults;

    /** The connection's logger, made on first use; shared by every view of the connection. */
    private ForwardingLogger[] logger;

    /** The connection's HTTP transport, made on first use; shared by every view of the connection. */
    private HttpTransport[] transport;

    protected ConnectionBase(String kind, String connectionString, Hashtable<String, Object> settings,
                             Hashtable<String, Object> rawSettings) {
        this.kind = kind;
        // A null connection string becomes "", so later code needs no null check.
        this.connectionString = connectionString == null ? "" : connectionString;
        // Builds a new table, so the caller's table is never written to. Its keys are normalised
        // names.
        this.settings = normalised(settings);
        this.rawSettings = rawSettings == null ? new Hashtable<String, Object>() : rawSettings;
        // Values given only as they came in (the caller's info properties that the driver's
        // property table did not take over) are settings of the connection too.
        for (Enumeration<String> e = this.rawSettings.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            Object value = this.rawSettings.get(key);
            // Merged settings win. A raw value only fills a normalised name that is still missing,
            // so raw "Max Threads" fills "maxthreads" only when it is absent.
            if (value != null && !this.settings.containsKey(normalize(key))) {
                this.settings.put(normalize(key), value);
            }
        }
        // These are one-element holders rather than plain fields. Views made by the copy
        // constructor share the same slot, so a logger made or released through one view is seen
        // by all.
        this.logger = new ForwardingLogger[1];
        this.transport = new HttpTransport[1];
    }

    /** Shares the settings of another connection, so changes through either are seen by both. */
    protected ConnectionBase(ConnectionBase other) {
        this.kind = other.kind;
        this.connectionString = other.connectionString;
        this.settings = other.settings;
        this.rawSettings = other.rawSettings;
        this.logger = other.logger;
        this.transport = other.transport;
    }

    /**
     * The normalised form of a property name: spaces removed, lower case, and underscores removed
     * unless the name starts with "_persist_".
     */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        // Examples: "Auth Scheme" gives "authscheme", and "_Persist_My Key" gives
        // "_persist_mykey".
        String n = name.replace(" ", "").toLowerCase();
        // The prefix is checked after lower-casing and removing spaces, so "_PERSIST_" names also
        // keep their underscores.
        if (!n.startsWith("_persist_")) {
            n = n.replace("_", "");
        }
        return n;
    }

    private static Hashtable<String, Object> normalised(Hashtable<String, Object> in) {
        Hashtable<String, Object> out = new Hashtable<String, Object>();
        if (in != null) {
            for (Enumeration<String> e = in.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                Object value = in.get(key);
                if (value != null) {
                    out.put(normalize(key), value);
                }
            }
        }
        return out;
    }

    /**
     * Defaults of the generic property table (field 0 the name, field 3 the default), read once.
     */
    private static synchronized Hashtable<String, String> tableDefaults() {
        // Read once per process. An empty result, or no "jdbc" reader at all, is cached too and
        // never read again.
        if (tableDefaults == null) {
            Hashtable<String, String> defaults = new Hashtable<String, String>();
            PropertyReader reader = DriverRegistry.find("jdbc");
            if (reader != null) {
                while (reader.next()) {
                    String name = reader.getField(0);
                    String value = reader.getField(3);
                    // Empty defaults are skipped, so such a property reads as null rather than "".
                    if (name != null && value != null && !value.isEmpty()) {
                        defaults.put(normalize(name), value);
                    }
                }
            }
            tableDefaults = defaults;
        }
        return tableDefaults;
    }

    /**
     * The value of a connection property, found by its normalised name; the property table's
     * default when it was not given; null when there is neither.
     */
    public String getProperty(String name) {
        if (name == null) {
            return null;
        }
        String key = normalize(name);
        Object value = settings.get(key);
        if (value == null) {
            // Only a missing value falls back to the table default. A value set to "" is returned
            // as "".
            return tableDefaults().get(key);
        }
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            // Multi-valued settings read as their first value. An empty array reads as "", not as
            // the default.
            return values.length == 0 ? "" : values[0];
        }
        return value.toString();
    }

    /** Sets a property for the rest of the connection's life; a null value removes it. */
    public void setProperty(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            // After removal, getProperty falls back to the table default again.
            settings.remove(normalize(name));
        } else {
            settings.put(normalize(name), value);
        }
    }

    /** Same as {@link #getProperty(String)}. */
    public String getSetting(String name) {
        return getProperty(name);
    }

    /** Same as {@link #getProperty(String)}. */
    public String get(String name) {
        return getProperty(name);
    }

    /** Same as {@link #getProperty(String)}. */
    public String getString(String name) {
        return getProperty(name);
    }

    /** Same as {@link #setProperty(String, String)}. */
    public void set(String name, String value) {
        setProperty(name, value);
    }

    /**
     * A property read as a boolean: "true", "yes", "on" and "1" are true, "false", "no", "off"
     * and "0" false (any case); anything else, or no value, gives the default.
     */
    public boolean getBoolSetting(String name, boolean defaultValue) {
        return toBoolean(getProperty(name), defaultValue);
    }

    /** Same as {@link #getBoolSetting(String, boolean)}. */
    public boolean getBoolean(String name, boolean defaultValue) {
        return getBoolSetting(name, defaultValue);
    }

    /** Same as {@link #getBoolSetting(String, boolean)}. */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return getBoolSetting(name, defaultValue);
    }

    /** A property read as an integer; no value or an unreadable one gives the default. */
    public int getInt(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed, so " 12 " reads as 12. "12.5" or "" give the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** Same as {@link #getInt(String, int)}. */
    public int getIntSetting(String name, int defaultValue) {
        return getInt(name, defaultValue);
    }

    /** Same as {@link #getInt(String, int)}. */
    public int getIntProperty(String name, int defaultValue) {
        return getInt(name, defaultValue);
    }

    static boolean toBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Trimmed and lower-cased first, so " Yes " is true.
        switch (value.trim().toLowerCase()) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;
            case "false":
            case "no":
            case "off":
            case "0":
                return false;
            default:
                return defaultValue;
        }
    }

    /**
     * The connection's logger: it writes to the Logfile property's file at the Verbosity level
     * (1 when not set), only the modules LogModules names when it is set, and writes nothing when
     * Logfile is not set.
     */
    public ForwardingLogger getLogger() {
        // Locks the shared holder, so views racing on first use still make only one logger.
        synchronized (logger) {
            if (logger[0] == null) {
                String logfile = getProperty("Logfile");
                // A blank Logfile counts as unset. The logger is then made without a target.
                LogTarget target = logfile == null || logfile.trim().isEmpty() ? null : LogTarget.open(logfile);
                if (target != null)
                    target.setLimits(getProperty("MaxLogFileSize"), getProperty("MaxLogFileCount"));
                ForwardingLogger l = new ForwardingLogger(target, "");
                String verbosity = getProperty("Verbosity");
                if (verbosity != null && !verbosity.trim().isEmpty()) {
                    l.setLevel(verbosity);
                }
                String modules = getProperty("LogModules");
                // The module filter is added only when there is a target to write to.
                if (target != null && modules != null && !modules.trim().isEmpty()) {
                    l.addFilter(LogFilter.modules(modules));
                }
                // The logger is cached even without a target. A Logfile set later takes effect
                // only after releaseLogger clears the slot.
                logger[0] = l;
            }
            return logger[0];
        }
    }

    /** Writes a message to the connection's log at the given level (0 always, 1-5 by Verbosity). */
    public void log(int level, LogCategory category, String message) {
        getLogger().log(level, category, message);
    }

    /** Writes a pattern with its arguments ({0}, {1} ...) to the connection's log. */
    public void log(int level, LogCategory category, String pattern, Object[] args) {
        getLogger().log(level, category, pattern, args);
    }

    /** Writes an engine event (its code and what happened) to the log at level 3. */
    public void trace(int code, String event) {
        // For example, trace(12, "open") writes "[12] open".
        getLogger().log(3, LogCategory.GENERAL, "[" + code + "] " + event);
    }

    /**
     * The connection's HTTP transport: its log, the values its operations share, and the HTTP
     * clients requests go out with.
     */
    public HttpTransport getTransport() {
        // Same shared-holder lock as getLogger, so all views get one transport.
        synchronized (transport) {
            if (transport[0] == null) {
                transport[0] = new HttpTransport(this);
            }
            return transport[0];
        }
    }

    /** Closes the log file of the connection, when it has one. */
    public void releaseLogger() {
        synchronized (logger) {
            if (logger[0] != null) {
                logger[0].release();
                // Clearing the slot lets the next getLogger build a new logger from the current
                // settings.
                logger[0] = null;
            }
        }
    }

    /**
     * The tables whose names match (SQL LIKE patterns, any case; null matches all), as the
     * connection's session lists them.
     */
    public abstract ResultTable[] findResultTables(String catalog, String schema, String table) throws Exception;

    /**
     * The connection seen as an extension of the given type (an interface it implements, such as
     * {@link TableTypeProvider}), or null when it offers none of that type.
     */
    public <T> T getExtension(Class<T> type) {
        // Offers only this object itself. A type it does not implement gives null rather than an
        // exception.
        return type.isInstance(this) ? type.cast(this) : null;
    }
}
