package NorvaNo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Static helpers that read and apply configuration: connection strings, settings of connections
 * and contexts, table schemas, and the digests used when signing requests.
 */
public final class ConfigParser {

	private static final SecureRandom RANDOM = new SecureRandom();

	private ConfigParser() {
	}

	/**
	 * Kinds of the operands of a comparison: a column of the table, a pseudo column (an input of
	 * the table script), a list of values (IN), or a single value.
	 */
	public enum ValueKind {
		COLUMN, PSEUDOCOLUMN, LIST, VALUE
	}

	// ------------------------------------------------------------------------------------------
	// Connection strings: "key=value;key2="quoted; value";key3='single'".
	// ------------------------------------------------------------------------------------------

	/**
	 * Parses a connection string into its settings. Keys keep their case (spaces around them are
	 * dropped); values may be quoted with " or ' (a doubled quote inside is one quote), and
	 * unquoted values are taken as written up to the next ';'. A later key replaces an earlier
	 * one. A part without '=' or an unterminated quote throws.
	 */
	public static Hashtable<String, String> parse(String connectionString) throws RSBException {
		Hashtable<String, String> settings = new Hashtable<>();
		try {
			for (String[] pair : parsePairs(connectionString)) {
				settings.put(pair[0], pair[1]);
			}
		} catch (IllegalArgumentException e) {
			throw new RSBException("parse", e.getMessage(), e);
		}
		return settings;
	}

	/**
	 * The name/value pairs of a connection string in their order, see {@link #parse(String)};
	 * malformed text throws IllegalArgumentException.
	 */
	static List<String[]> parsePairs(String text) {
		List<String[]> pairs = new ArrayList<>();
		if (text == null) {
			return pairs;
		}
		int i = 0, n = text.length();
		while (i < n) {
			int eq = -1, j = i;
			while (j < n && text.charAt(j) != ';' && text.charAt(j) != '=') {
				j++;
			}
			if (j >= n || text.charAt(j) == ';') {
				if (text.substring(i, j).trim().length() > 0) {
					throw new IllegalArgumentException("Invalid connection string: the part '" + text.substring(i, j).trim()
							+ "' has no '='.");
				}
				i = j + 1;
				continue;
			}
			eq = j;
			String key = text.substring(i, eq).trim();
			int v = eq + 1;
			while (v < n && (text.charAt(v) == ' ' || text.charAt(v) == '\t')) {
				v++;
			}
			String value;
			if (v < n && (text.charAt(v) == '"' || text.charAt(v) == '\'')) {
				char q = text.charAt(v);
				StringBuilder sb = new StringBuilder();
				int k = v + 1;
				boolean closed = false;
				while (k < n) {
					char c = text.charAt(k);
					if (c == q) {
						if (k + 1 < n && text.charAt(k + 1) == q) {
							sb.append(q);
							k += 2;
							continue;
						}
						closed = true;
						k++;
						break;
					}
					sb.append(c);
					k++;
				}
				if (!closed) {
					throw new IllegalArgumentException("Invalid connection string: the value of '" + key + "' has no closing quote.");
				}
				value = sb.toString();
				while (k < n && text.charAt(k) != ';') {
					k++;
				}
				i = k + 1;
			} else {
				int end = text.indexOf(';', eq + 1);
				if (end < 0) {
					end = n;
				}
				value = text.substring(eq + 1, end);
				i = end + 1;
			}
			if (key.length() > 0) {
				pairs.add(new String[] { key, value });
			}
		}
		return pairs;
	}

	// ------------------------------------------------------------------------------------------
	// Digests and random bytes for request signing.
	// ------------------------------------------------------------------------------------------

	/** The HMAC of the data with the key; the algorithm is a JCA name such as "HmacSHA256". */
	public static byte[] hmac(String algorithm, byte[] key, byte[] data) throws RSBException {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new RSBException("hmac", "Could not compute the " + algorithm + " signature: " + StringUtil.getMessage(e), e);
		}
	}

	/** The digest of the data; "SHA256", "SHA-256", "SHA1", "MD5" ... are accepted. */
	public static byte[] hash(String algorithm, byte[] data) throws RSBException {
		String name = algorithm == null ? "SHA-256" : algorithm.toUpperCase(Locale.ROOT);
		if (name.matches("SHA\\d+")) {
			name = "SHA-" + name.substring(3);
		}
		try {
			return MessageDigest.getInstance(name).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RSBException("hash", "Unsupported hash algorithm: " + algorithm + ".", e);
		}
	}

	/** Cryptographically strong random bytes. */
	public static byte[] randomBytes(int count) {
		byte[] b = new byte[count];
		RANDOM.nextBytes(b);
		return b;
	}

	/** Whether the value is a number (a Number, or text that reads as one). */
	public static boolean isNumber(Object value) {
		if (value instanceof Number) {
			return true;
		}
		return value instanceof String && StringUtil.isNumber((String) value);
	}

	// ------------------------------------------------------------------------------------------
	// Connection properties copied onto items.
	// ------------------------------------------------------------------------------------------

	/**
	 * Copies the properties given to the connection onto the item, under their normalised names
	 * (lower case, no spaces), for every attribute the item leaves empty; values already on the
	 * item win. Empty values count as not given; properties that are not text (streams) are
	 * skipped; a list gives several values.
	 */
	public static void applyConfig(RSBItem item, ConnectionBase connection) throws RSBException {
		if (item == null || connection == null) {
			return;
		}
		for (Enumeration<String> e = connection.settings.keys(); e.hasMoreElements();) {
			String name = e.nextElement();
			Object value = connection.settings.get(name);
			if (!StringUtil.isNullOrEmpty(item.getAttr(name))) {
				continue;
			}
			if (value instanceof String && !((String) value).isEmpty()) {
				item.setAttr(name, (String) value);
			} else if (value instanceof String[]) {
				Vector<String> values = new Vector<>();
				for (String v : (String[]) value) {
					values.add(v);
				}
				item.setAttrValues(name, values);
			} else if (value instanceof Number || value instanceof Boolean) {
				item.setAttr(name, value.toString());
			}
		}
	}

	/** Same as {@link #applyConfig(RSBItem, ConnectionBase)}. */
	public static void applyProperties(RSBItem item, ConnectionBase connection) throws RSBException {
		applyConfig(item, connection);
	}

	/** Same as {@link #applyConfig(RSBItem, ConnectionBase)}. */
	public static void copyProperties(RSBItem item, Connection2 connection) throws RSBException {
		applyConfig(item, connection);
	}

	/** The permission code of reading or writing local files ("diskio"). */
	private static final int DISK_IO = 8192;

	/**
	 * Checks that the connection's ProviderPermissions grant the permission (given by its code,
	 * 8192 for "diskio") that the operation needs; throws when they do not.
	 */
	public static void configureConnection(HttpConnection connection, int permission, String operation) throws RSBException {
		String name = permission == DISK_IO ? "diskio" : Integer.toString(permission);
		connection.checkPermission(name, operation);
	}

	/** A connection property; null when it is neither given nor has a default. */
	public static String readString(ConnectionConfig connection, String name) {
		return connection == null ? null : connection.getProperty(name);
	}

	/** Throws when the connection property is empty: "The connection property 'X' must be specified." */
	public static void requireSetting(ConnectionConfig connection, String name) throws RSBException {
		if (connection == null || StringUtil.isBlank(connection.getProperty(name))) {
			throw new RSBException("config", StringUtil.format("The connection property '{0}' must be specified.", name));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Inputs of the running operation.
	// ------------------------------------------------------------------------------------------

	/** Whether the TableType filter of the request (TableType#) is empty or asks for tables. */
	public static boolean canEmitTable(RSBContext context) throws RSBException {
		return tableTypeRequested(context, "TABLE");
	}

	/** Whether the TableType filter of the request (TableType#) is empty or asks for views. */
	public static boolean canEmitView(RSBContext context) throws RSBException {
		return tableTypeRequested(context, "VIEW");
	}

	private static boolean tableTypeRequested(RSBContext context, String type) throws RSBException {
		int count = context.getInputCount("TableType");
		boolean any = false;
		for (int i = 0; i < count; i++) {
			String t = context.getInput("TableType", i);
			if (StringUtil.isBlank(t)) {
				continue;
			}
			any = true;
			for (String part : StringUtil.splitList(t, true)) {
				if (part.equalsIgnoreCase(type)) {
					return true;
				}
			}
		}
		return !any;
	}

	/** Whether table discovery runs for this request: the request asks for tables. */
	public static boolean isEnabled(RSBContext context) throws RSBException {
		return canEmitTable(context);
	}

	/**
	 * Whether a data source is configured to discover tables from: a URI on the input or on the
	 * connection.
	 */
	public static boolean isConfigured(RSBContext context) throws RSBException {
		if (!StringUtil.isBlank(context.getInput("URI"))) {
			return true;
		}
		Object conn = context.getObject("connection");
		return conn instanceof ConnectionBase && !StringUtil.isBlank(((ConnectionBase) conn).getProperty("URI"));
	}

	/** The timeout in seconds: the Timeout input, else the connection's Timeout, else 60. */
	public static int getTimeout(RSBContext context) throws RSBException {
		String t = context.getInput("Timeout");
		if (StringUtil.isBlank(t)) {
			Object conn = context.getObject("connection");
			if (conn instanceof ConnectionBase) {
				t = ((ConnectionBase) conn).getProperty("Timeout");
			}
		}
		return StringUtil.parseInt(t, 60);
	}

	/** Whether retries run without waiting between attempts (the NoDelay input). */
	public static boolean isNoDelay(RSBContext context) throws RSBException {
		return context != null && StringUtil.parseBoolean(context.getInput("NoDelay"), false);
	}

	/**
	 * The key of the iterator that serves a paged request, so that the next page of the same
	 * query finds it again: the query id of the context with the table, URI and paths the item
	 * reads.
	 */
	public static String getIteratorKey(RSBContext context, RSBItem item) throws RSBException {
		Object queryId = context.getObject("queryid");
		StringBuilder sb = new StringBuilder();
		for (String name : new String[] { "query:table", "tablename", "uri", "repeatelement", "jsonpath", "xpath" }) {
			sb.append(StringUtil.defaultIfEmpty(item.getAttr(name), "")).append('|');
		}
		String id = queryId == null ? StringUtil.defaultIfEmpty(context.getInput("queryid"), "0") : queryId.toString();
		return id + "-" + Integer.toHexString(sb.toString().hashCode());
	}

	/** Same as {@link #getIteratorKey(RSBContext, RSBItem)}. */
	public static String getIteratorId(RSBContext context, RSBItem item) throws RSBException {
		return getIteratorKey(context, item);
	}

	// ------------------------------------------------------------------------------------------
	// Tables and columns as the connection's session lists them.
	// ------------------------------------------------------------------------------------------

	/**
	 * The table of that name (any case) in the catalog and schema (null for any). When it is
	 * missing, required throws "A table could not be found that matches ..."; otherwise null is
	 * returned. With exactCase set, a table whose name matches with the same case is preferred.
	 */
	public static ResultTable readTableMetadata(Connection2 connection, String catalog, String schema, String table,
			boolean required, boolean exactCase) throws RSBException {
		return lookup(connection, catalog, schema, table, required, exactCase);
	}

	/** See {@link #readTableMetadata(Connection2, String, String, String, boolean, boolean)}. */
	public static ResultTable findTable(Connection2 connection, String catalog, String schema, String table,
			boolean required, boolean exactCase) throws RSBException {
		return lookup(connection, catalog, schema, table, required, exactCase);
	}

	/** See {@link #readTableMetadata(Connection2, String, String, String, boolean, boolean)}. */
	public static ResultTable getTableSchema(Connection2 connection, String catalog, String schema, String table,
			boolean required, boolean exactCase) throws RSBException {
		return lookup(connection, catalog, schema, table, required, exactCase);
	}

	/**
	 * The table definition of that name for the running operation: looked up on the context's
	 * connection in the CatalogName and SchemaName inputs (the connection's defaults when empty).
	 * A missing table throws when required is set, else gives null.
	 */
	public static ResultTable getResultTable(RSBContext context, String table, boolean required) throws RSBException {
		Object conn = context.getObject("connection");
		if (!(conn instanceof ConnectionBase)) {
			throw new RSBException("table", "The context has no connection to look up the table " + table + ".");
		}
		ConnectionBase connection = (ConnectionBase) conn;
		String catalog = context.getInput("CatalogName");
		String schema = context.getInput("SchemaName");
		if (connection instanceof ConnectionConfig) {
			catalog = StringUtil.defaultIfEmpty(catalog, ((ConnectionConfig) connection).getCatalog());
			schema = StringUtil.defaultIfEmpty(schema, ((ConnectionConfig) connection).getSchema());
		}
		return lookup(connection, catalog, schema, table, required, false);
	}

	/** See {@link #getResultTable(RSBContext, String, boolean)}. */
	public static ResultTable getTable(RSBContext context, String table, boolean required) throws RSBException {
		return getResultTable(context, table, required);
	}

	/** See {@link #getResultTable(RSBContext, String, boolean)}. */
	public static ResultTable findTable(RSBContext context, String table, boolean required) throws RSBException {
		return getResultTable(context, table, required);
	}

	/** See {@link #getResultTable(RSBContext, String, boolean)}. */
	public static ResultTable loadSchema(RSBContext context, String table, boolean required) throws RSBException {
		return getResultTable(context, table, required);
	}

	private static ResultTable lookup(ConnectionBase connection, String catalog, String schema, String table,
			boolean required, boolean exactCase) throws RSBException {
		ResultTable found = null;
		if (connection != null && !StringUtil.isNullOrEmpty(table)) {
			ResultTable[] tables;
			try {
				tables = connection.findResultTables(emptyToNull(catalog), emptyToNull(schema), table);
			} catch (RSBException e) {
				throw e;
			} catch (Exception e) {
				throw new RSBException("table", StringUtil.getMessage(e), e);
			}
			if (tables != null) {
				for (ResultTable t : tables) {
					if (t != null && table.equals(t.getName())) {
						found = t;
						break;
					}
					if (found == null && t != null && !exactCase && table.equalsIgnoreCase(t.getName())) {
						found = t;
					}
				}
				if (found == null && exactCase) {
					for (ResultTable t : tables) {
						if (t != null && table.equalsIgnoreCase(t.getName())) {
							found = t;
							break;
						}
					}
				}
			}
		}
		if (found == null && required) {
			throw new RSBException("table", StringUtil.format("A table could not be found that matches {0}.", table));
		}
		return found;
	}

	private static String emptyToNull(String s) {
		return StringUtil.isNullOrEmpty(s) ? null : s;
	}

	/**
	 * The columns of the table (its name in any case) in the connection's catalog and schema, as
	 * the session lists them.
	 */
	public static Column[] getColumns(Connection2 connection, String table) throws RSBException {
		return getColumns(connection, connection.getCatalog(), connection.getSchema(), table);
	}

	/** The columns of the table (any case) in the catalog and schema (null for any). */
	public static Column[] getColumns(ConnectionSettings connection, String catalog, String schema, String table)
			throws RSBException {
		return getColumns((Connection2) connection, catalog, schema, table);
	}

	private static Column[] getColumns(Connection2 connection, String catalog, String schema, String table)
			throws RSBException {
		Column[] all;
		try {
			all = connection.openSession(false).getColumns(emptyToNull(catalog), emptyToNull(schema), table, null);
		} catch (RSBException e) {
			throw e;
		} catch (Exception e) {
			throw new RSBException("columns", StringUtil.getMessage(e), e);
		}
		List<Column> out = new ArrayList<>();
		if (all != null) {
			for (Column c : all) {
				if (c != null && (table == null || table.equalsIgnoreCase(c.getTableName()))) {
					out.add(c);
				}
			}
		}
		return out.toArray(new Column[0]);
	}

	// ------------------------------------------------------------------------------------------
	// Schema files and names.
	// ------------------------------------------------------------------------------------------

	/**
	 * The size attributes of a column in a schema file: {columnsize, precision, scale}. Text and
	 * binary columns have a column size, decimals a precision and scale; the others none ("").
	 */
	public static String[] getSizeAttributes(Column column) {
		String size = "", precision = "", scale = "";
		switch (column.getDataType()) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			if (column.getColumnSize() > 0) {
				size = Integer.toString(column.getColumnSize());
			}
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			if (column.getPrecision() > 0) {
				precision = Integer.toString(column.getPrecision());
				scale = Integer.toString(Math.max(0, column.getScale()));
			}
			break;
		default:
			break;
		}
		return new String[] { size, precision, scale };
	}

	/** Same as {@link #getSizeAttributes(Column)}. */
	public static String[] getSizeInfo(Column column) {
		return getSizeAttributes(column);
	}

	/**
	 * The name of an index that has none: the non-empty parts of catalog, schema, table and
	 * column joined with '_'.
	 */
	public static String buildIndexName(String catalog, String schema, String table, String column) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { catalog, schema, table, column }) {
			if (!StringUtil.isNullOrEmpty(part)) {
				if (sb.length() > 0) {
					sb.append('_');
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * The file of a CSV table: its name, with ".csv" added when the name has no text-file
	 * extension (.csv, .txt, .tab, .tsv).
	 */
	public static String buildUri(String tableName) {
		if (tableName == null) {
			return null;
		}
		String ext = StringUtil.getExtension(tableName).toLowerCase(Locale.ROOT);
		if (ext.equals(".csv") || ext.equals(".txt") || ext.equals(".tab") || ext.equals(".tsv")) {
			return tableName;
		}
		return tableName + ".csv";
	}

	/**
	 * The file of a CSV table as {@link #buildUri(String)} names it, in the local folder of the
	 * item's URI (the URI itself when it is a folder, else the folder of the file it names); the
	 * bare name when the item has no local URI.
	 */
	public static String buildUri(RSBItem item, String tableName) throws RSBException {
		String name = buildUri(tableName);
		String uri = item == null ? null : item.getAttr("URI");
		if (name == null || StringUtil.isNullOrEmpty(uri) || !StringUtil.isLocalPath(uri)) {
			return name;
		}
		String path = StringUtil.stripFilePrefix(uri);
		String folder = new java.io.File(path).isDirectory() || path.endsWith("/") || path.endsWith("\\") ? path
				: StringUtil.getParentPath(path);
		return folder == null ? name : StringUtil.joinPath(folder, name);
	}

	/**
	 * The table script (.rsd) of a table: an info block with one attr per column (name, type,
	 * size, key and read-only flags) and the given inputs, the table's URI, and one script per
	 * method that calls the given operation (a method without an operation throws "not
	 * supported"). With simpleNames set, column names become identifiers.
	 */
	public static String generateSchema(ResultTable table, Column[] columns, Column[] inputs, String getOperation,
			String addOperation, String mergeOperation, String deleteOperation, String description, boolean simpleNames) {
		String name = table == null ? "" : table.getName();
		String desc = StringUtil.defaultIfEmpty(description,
				table == null ? null : StringUtil.defaultIfEmpty(table.getDescription(), null));
		StringBuilder sb = new StringBuilder();
		sb.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
		sb.append("  <api:info title=\"").append(StringUtil.xmlEncode(name)).append("\" desc=\"")
				.append(StringUtil.xmlEncode(StringUtil.defaultIfEmpty(desc, "Generated schema file.")))
				.append("\" xmlns:other=\"http://apiscript.com/ns?v1\">\n");
		if (columns != null) {
			for (Column c : columns) {
				String colName = simpleNames ? StringUtil.toIdentifier(c.getName(), false, true) : c.getName();
				String[] size = getSizeAttributes(c);
				sb.append("    <attr name=\"").append(StringUtil.xmlEncode(colName)).append('"');
				sb.append(" xs:type=\"").append(StringUtil.xmlEncode(IdentifierUtil.toTypeName(c.getDataType()))).append('"');
				appendAttr(sb, "columnsize", size[0]);
				appendAttr(sb, "precision", size[1]);
				appendAttr(sb, "scale", size[2]);
				if (c.isKey()) {
					sb.append(" key=\"true\"");
				}
				sb.append(" readonly=\"").append(c.isReadOnly() ? "true" : "false").append('"');
				appendAttr(sb, "desc", c.getDescription());
				appendAttr(sb, "references", c.getReferences());
				sb.append(" />\n");
			}
		}
		if (inputs != null) {
			for (Column c : inputs) {
				sb.append("    <input name=\"").append(StringUtil.xmlEncode(c.getName())).append('"');
				sb.append(" xs:type=\"").append(StringUtil.xmlEncode(IdentifierUtil.toTypeName(c.getDataType()))).append('"');
				appendAttr(sb, "desc", c.getDescription());
				sb.append(" />\n");
			}
		}
		sb.append("  </api:info>\n\n");
		String uri = table == null ? null : table.getProperty("other:uri");
		if (!StringUtil.isNullOrEmpty(uri)) {
			sb.append("  <api:set attr=\"URI\" value=\"").append(StringUtil.xmlEncode(uri)).append("\" />\n\n");
		}
		appendMethod(sb, "GET", getOperation, "Selects");
		appendMethod(sb, "POST", addOperation, "Inserts");
		appendMethod(sb, "MERGE", mergeOperation, "Updates");
		appendMethod(sb, "DELETE", deleteOperation, "Deletes");
		sb.append("</api:script>\n");
		return sb.toString();
	}

	private static void appendAttr(StringBuilder sb, String name, String value) {
		if (!StringUtil.isNullOrEmpty(value)) {
			sb.append(' ').append(name).append("=\"").append(StringUtil.xmlEncode(value)).append('"');
		}
	}

	private static void appendMethod(StringBuilder sb, String method, String operation, String what) {
		sb.append("  <api:script method=\"").append(method).append("\">\n");
		if (StringUtil.isNullOrEmpty(operation)) {
			sb.append("    <api:throw code=\"500\" desc=\"").append(what).append(" are not currently supported.\"/>\n");
		} else {
			sb.append("    <api:call op=\"").append(StringUtil.xmlEncode(operation)).append("\">\n");
			sb.append("      <api:push/>\n");
			sb.append("    </api:call>\n");
		}
		sb.append("  </api:script>\n\n");
	}

	// ------------------------------------------------------------------------------------------
	// State kept between runs of a connection.
	// ------------------------------------------------------------------------------------------

	/**
	 * How the files an operation writes are protected (see ProtectedFiles). No connection
	 * property of this driver turns file protection on or gives its keys, so files are written
	 * as they are (protection off).
	 */
	public static ProtectionConfig getProtectionConfig(RSBContext context) throws RSBException {
		return new ProtectionConfig(false, null, null);
	}

	/**
	 * The state store of the running operation: the context's "statestore" object, else one
	 * shared by everything that runs on the context's connection.
	 */
	public static StateStore getStateStore(RSBContext context) throws RSBException {
		Object store = context.getObject("statestore");
		if (store instanceof StateStore) {
			return (StateStore) store;
		}
		return new StateStore(context.getObject("connection"));
	}

	/** The value stored under the key, or null. */
	public static Object getState(StateStore store, String key) {
		return store == null ? null : store.get(key);
	}

	/** Stores the value under the key (null removes it). */
	public static void setState(StateStore store, String key, String value) {
		if (store != null) {
			store.put(key, value);
		}
	}

	/** Same as {@link #getState(StateStore, String)}, for settings kept per connection. */
	public static Object getConfig(StateStore store, String key) {
		return getState(store, key);
	}

	/** Same as {@link #setState(StateStore, String, String)}, for settings kept per connection. */
	public static void setConfig(StateStore store, String key, String value) {
		setState(store, key, value);
	}

	// ------------------------------------------------------------------------------------------
	// Statements.
	// ------------------------------------------------------------------------------------------

	/**
	 * Adds to the list the values that the WHERE condition compares the named column (any case)
	 * with: "col = 'v'" or "'v' = col", anywhere under AND and OR.
	 */
	public static void collectAttributeValues(AbstractQueryNode where, List values, String column) {
		if (where instanceof LogicalCondition) {
			collectAttributeValues(((LogicalCondition) where).getLeft(), values, column);
			collectAttributeValues(((LogicalCondition) where).getRight(), values, column);
		} else if (where instanceof Comparison) {
			String v = comparedValue((Comparison) where, column);
			if (v != null) {
				values.add(v);
			}
		}
	}

	/** The first value the WHERE condition compares the named column with, or null. */
	public static String getAttributeValue(AbstractQueryNode where, String column) {
		List<String> values = new ArrayList<>();
		collectAttributeValues(where, values, column);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Works out both sides of a comparison for binding it into a request: a column of the table
	 * (value = its name; PSEUDOCOLUMN when other:pseudocolumn marks it), a list of values (the IN
	 * list), or a single value (a literal, a bound parameter or a constant expression). A column
	 * may be qualified with the given table name. False when a side is none of these (a column
	 * the table does not have, a function of a column ...).
	 */
	public static boolean resolveOperands(Comparison comparison, ValueHolder left, ValueHolder right, ColumnList schema,
			Operator operator, String table) throws RSBException {
		return resolveOperand(comparison.getLeft(), left, schema, table)
				&& resolveOperand(comparison.getRight(), right, schema, table);
	}

	private static boolean resolveOperand(AbstractQueryNode node, ValueHolder holder, ColumnList schema, String table)
			throws RSBException {
		holder.values.clear();
		if (node instanceof ColumnRef && ((ColumnRef) node).getExpression() == null && !((ColumnRef) node).isParameter()) {
			ColumnRef ref = (ColumnRef) node;
			if (!StringUtil.isNullOrEmpty(ref.getTable()) && !StringUtil.isNullOrEmpty(table) && !ref.getTable().equalsIgnoreCase(table)) {
				return false;
			}
			Column column = findColumn(ref.getName(), schema);
			if (column == null) {
				return false;
			}
			holder.value = column.getName();
			holder.kind = StringUtil.toBoolean(column.getProperty("other:pseudocolumn"), false) ? ValueKind.PSEUDOCOLUMN : ValueKind.COLUMN;
			return true;
		}
		if (node instanceof CompositeNode) {
			for (AbstractQueryNode child : ((CompositeNode) node).getChildren()) {
				String v = constantText(child);
				if (v == null) {
					return false;
				}
				holder.values.add(v);
			}
			holder.kind = ValueKind.LIST;
			holder.value = String.join(",", holder.values);
			return true;
		}
		String v = constantText(node);
		if (v == null && !(node instanceof ColumnReference)) {
			return false;
		}
		holder.kind = ValueKind.VALUE;
		holder.value = v;
		return true;
	}

	/** The text of a literal, a bound parameter or a constant expression; null when it has none. */
	private static String constantText(AbstractQueryNode node) {
		if (node instanceof ColumnReference) {
			return ((ColumnReference) node).getStringValue();
		}
		if (node != null && Filter.matches(node, true)) {
			TypedValue t = Filter.evaluate(node, true);
			return t == null || t.isNull() ? null : String.valueOf(t.getValue());
		}
		return null;
	}

	/** The column of the table with the name (any case), or null. */
	public static Column findColumn(String name, ColumnList schema) {
		return name == null || schema == null ? null : schema.get(name);
	}

	/**
	 * The name of the table in the connection's {@link TableStore} where the engine puts the rows
	 * a statement writes (INSERT) or changes (UPDATE, DELETE) before it runs the table's script:
	 * the statement's table with "#TEMP" after it, as in "Orders#TEMP"; null for a statement
	 * without a table.
	 */
	public static String getTableKey(ClauseBase statement) {
		String table = statement == null ? null : statement.getTableName();
		if (StringUtil.isNullOrEmpty(table)) {
			return null;
		}
		return table.toUpperCase().endsWith("#TEMP") ? table : table + "#TEMP";
	}

	/**
	 * Keeps the per-row results of a batch in the store under {@link TableStore#DEFAULT_KEY} for the
	 * engine to read: the given columns (may be null) and then Success, AffectedRows, ErrorMessage
	 * and ErrorStatusCode, each row taking the attributes of that name from its item.
	 */
	public static void writeBatch(Column[] resultColumns, TableStore store, Vector<RSBItem> rows) throws RSBException {
		List<Column> columns = new ArrayList<>();
		if (resultColumns != null) {
			columns.addAll(Arrays.asList(resultColumns));
		}
		for (String name : new String[] { "Success", "AffectedRows", "ErrorMessage", "ErrorStatusCode" }) {
			columns.add(new Column(name, Types.VARCHAR, 2000));
		}
		store.createTable(TableStore.DEFAULT_KEY, columns.toArray(new Column[0]));
		for (RSBItem row : rows) {
			store.insertRow(TableStore.DEFAULT_KEY, row);
		}
	}

	private static String comparedValue(Comparison c, String column) {
		if (c.getOperator() != Operator.EQUAL) {
			return null;
		}
		AbstractQueryNode l = c.getLeft(), r = c.getRight();
		if (l instanceof ColumnRef && r instanceof ColumnReference && column.equalsIgnoreCase(((ColumnRef) l).getName())) {
			return ((ColumnReference) r).getStringValue();
		}
		if (r instanceof ColumnRef && l instanceof ColumnReference && column.equalsIgnoreCase(((ColumnRef) r).getName())) {
			return ((ColumnReference) l).getStringValue();
		}
		return null;
	}

	/** The SQL keyword of a statement kind: "INSERT", "UPSERT", "SELECT INTO", ... */
	public static String toKeyword(StatementType type) {
		if (type == null) {
			return "";
		}
		return type == StatementType.SELECTINTO ? "SELECT INTO" : type.name();
	}

	/** The name of a statement kind in messages; see {@link #toKeyword(StatementType)}. */
	public static String typeName(StatementType type) {
		return toKeyword(type);
	}

	/** True for a stored procedure call: EXEC, EXECUTE or CALL (a request of kind 4). */
	public static boolean isStoredProcedure(QueryRequest request, HttpConnection connection) {
		if (request == null) {
			return false;
		}
		SqlStatement statement = request.getStatement();
		return request.getKind() == QueryRequest.PROCEDURE || (statement != null && statement.isProcedure());
	}

	/**
	 * True when the statement runs its script as a call rather than as a query of a table: a
	 * stored procedure call, or a statement passed through as written (NativeExecute).
	 */
	public static boolean isProcedureCall(HttpConnection connection, QueryRequest request) {
		if (isStoredProcedure(request, connection)) {
			return true;
		}
		SqlStatement statement = request == null ? null : request.getStatement();
		return statement != null && Boolean.TRUE.equals(statement.isDirect());
	}

	/**
	 * True when the statement is about a temporary table (a name ending in #TEMP, or CREATE
	 * TEMPORARY TABLE): such a table is kept by the driver, not by the data source, so it has no
	 * metadata to check the statement's inputs against.
	 */
	public static boolean isNoDbCall(HttpConnection connection, QueryRequest request) {
		SqlStatement statement = request == null ? null : request.getStatement();
		return statement != null && Boolean.TRUE.equals(statement.isTemporary());
	}

	/**
	 * Checks that every @name variable of the statement has a value: a parameter of that name
	 * (with or without the "@", any case) or a connection variable. System variables (@@name)
	 * are not checked.
	 *
	 * @throws RSBException naming the first variable that has none.
	 */
	public static void validateVariables(SqlStatement statement, Parameters parameters,
			Hashtable<String, Object> variables) throws RSBException {
		if (statement == null) {
			return;
		}
		for (ColumnReference p : statement.getParameters()) {
			String name = p.getName();
			if (name == null || !name.startsWith("@") || name.startsWith("@@")) {
				continue;
			}
			if (findParameter(parameters, name) == null && findVariable(variables, name) == null) {
				throw ExceptionHelper.create(ErrorCategory.SQL, "Must declare the scalar variable [{0}].", name);
			}
		}
	}

	/**
	 * Gives the statement's parameters their values: each parameter value goes to the statement's
	 * parameter of the same name (the driver names the ? placeholders @p1, @p2 ...); an @name the
	 * parameters do not give takes the connection variable of that name, when there is one.
	 * Parameters the statement does not use are left out.
	 */
	public static void applyParameters(SqlStatement statement, Parameters parameters,
			Hashtable<String, Object> variables) throws Exception {
		if (statement == null) {
			return;
		}
		List<String> bound = new ArrayList<>();
		if (parameters != null) {
			for (Parameter p : parameters) {
				if (p == null || p.getName() == null || p.getName().isEmpty() || !usesParameter(statement, p.getName())) {
					continue;
				}
				statement.setParameter(p.getName(), p.getValue());
				bound.add(NameUtil.normalize(p.getName()).toLowerCase(Locale.ROOT));
			}
		}
		for (ColumnReference p : statement.getParameters()) {
			String name = p.getName();
			if (name == null || !name.startsWith("@") || bound.contains(NameUtil.normalize(name).toLowerCase(Locale.ROOT))) {
				continue;
			}
			Object value = findVariable(variables, name);
			if (value != null) {
				statement.setParameter(name, value);
				bound.add(NameUtil.normalize(name).toLowerCase(Locale.ROOT));
			}
		}
	}

	/** True when the statement has a parameter of the name (?1 or @name; the @ may be left out). */
	private static boolean usesParameter(SqlStatement statement, String name) {
		String bare = NameUtil.normalize(name);
		for (ColumnReference p : statement.getParameters()) {
			String n = p.getName();
			if (n != null && (n.equalsIgnoreCase(name) || NameUtil.normalize(n).equalsIgnoreCase(bare))) {
				return true;
			}
		}
		return false;
	}

	/** The parameter of the name (with or without the "@", any case), or null. */
	private static Parameter findParameter(Parameters parameters, String name) {
		if (parameters == null) {
			return null;
		}
		String bare = NameUtil.normalize(name);
		for (Parameter p : parameters) {
			if (p != null && p.getName() != null && NameUtil.normalize(p.getName()).equalsIgnoreCase(bare)) {
				return p;
			}
		}
		return null;
	}

	/** The connection variable of the name (kept without the "@", any case), or null. */
	private static Object findVariable(Hashtable<String, Object> variables, String name) {
		if (variables == null) {
			return null;
		}
		String bare = NameUtil.normalize(name);
		Object value = variables.get(bare);
		if (value == null) {
			for (Enumeration<String> e = variables.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (key.equalsIgnoreCase(bare)) {
					return variables.get(key);
				}
			}
		}
		return value;
	}

	/**
	 * The HTTP transport of the context's connection (the context's "logger" object): its log,
	 * the values its operations share, and the HTTP clients. A context without a connection gets
	 * a transport of its own that logs nothing.
	 */
	public static HttpTransport getSettings(RSBContext context) throws RSBException {
		Object logger = context == null ? null : context.getObject("logger");
		if (logger instanceof HttpTransport) {
			return (HttpTransport) logger;
		}
		Object conn = context == null ? null : context.getObject("connection");
		if (conn instanceof ConnectionBase) {
			return ((ConnectionBase) conn).getTransport();
		}
		return new HttpTransport(null);
	}

	/** Same as {@link #getSettings(RSBContext)}. */
	public static HttpTransport createTransport(RSBContext context) throws RSBException {
		return getSettings(context);
	}

	/** Same as {@link #getSettings(RSBContext)}. */
	public static HttpTransport fromContext(RSBContext context) throws RSBException {
		return getSettings(context);
	}

	/** Same as {@link #getSettings(RSBContext)}. */
	public static HttpTransport getLogger(RSBContext context) throws RSBException {
		return getSettings(context);
	}

	/** Same as {@link #getSettings(RSBContext)}. */
	public static HttpTransport readConnectionProperties(RSBContext context) throws RSBException {
		return getSettings(context);
	}

	/** A value the connection's operations share (see {@link HttpTransport#getValue(String)}). */
	public static Object getSettingValue(HttpTransport transport, String name) {
		return transport == null ? null : transport.getValue(name);
	}

	/** Stores a value the connection's operations share; null removes it. */
	public static void setSettingValue(HttpTransport transport, String name, Object value) {
		if (transport != null) {
			transport.setValue(name, value);
		}
	}

	/** The request settings of {@link #authHandlerFor(Connection2)}, sent through the connection's transport. */
	public static HttpRequestSettings createRequestSettings(Connection2 connection) throws RSBException {
		HttpRequestSettings s = authHandlerFor(connection);
		s.setTransport(connection.getTransport());
		return s;
	}

	/** The value the query condition gives the column (WHERE column = value), or null. */
	public static String evaluate(QueryExpression condition, String column) {
		return condition == null ? null : condition.valueOf(column);
	}

	/**
	 * The request settings the connection's OAuth and discovery requests go out with: its proxy
	 * (ProxyServer, ProxyPort, ProxyUser, ProxyPassword, ProxyAuthScheme, ProxySSLType), firewall
	 * (FirewallType, FirewallServer, FirewallPort, FirewallUser, FirewallPassword), Timeout and
	 * SSLServerCert.
	 */
	public static HttpRequestSettings authHandlerFor(Connection2 connection) throws RSBException {
		HttpRequestSettings s = new HttpRequestSettings();
		s.setProxyServer(connection.getProperty("ProxyServer"));
		s.setProxyPort(connection.getInt("ProxyPort", 0));
		s.setProxyUser(connection.getProperty("ProxyUser"));
		s.setProxyPassword(connection.getProperty("ProxyPassword"));
		s.setProxyAuthScheme(connection.getProperty("ProxyAuthScheme"));
		if (!StringUtil.isNullOrEmpty(connection.getProperty("ProxySSLType"))) {
			s.setProxySslType(connection.getProperty("ProxySSLType"));
		}
		s.setFirewallType(StringUtil.defaultIfEmpty(connection.getProperty("FirewallType"), ""));
		s.setFirewallServer(connection.getProperty("FirewallServer"));
		s.setFirewallPort(connection.getInt("FirewallPort", 0));
		s.setFirewallUser(connection.getProperty("FirewallUser"));
		s.setFirewallPassword(connection.getProperty("FirewallPassword"));
		s.setTimeout(connection.getInt("Timeout", 60));
		s.setSslCert(connection.getProperty("SSLServerCert"));
		return s;
	}

	/** The query string of the parameters ("?name=value&..." with the values URL-encoded), "" for none. */
	public static String buildQueryString(java.util.List<ParamPair> params) {
		StringBuilder sb = new StringBuilder();
		for (ParamPair p : params) {
			sb.append(sb.length() == 0 ? '?' : '&').append(StringUtil.urlEncode(p.name, true)).append('=').append(StringUtil.urlEncode(p.value == null ? "" : p.value, true));
		}
		return sb.toString();
	}
}
