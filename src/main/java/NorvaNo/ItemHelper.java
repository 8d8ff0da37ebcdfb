/*
 * Resolves item and table names to concrete file URIs, expands local wildcard paths and remote
 * folders into file lists, and copies connection settings onto an RSBItem so a storage type can
 * configure it. findMatchingUri maps a table name back to a table's URI through the connection's
 * result tables. listMatchingFiles and collectFiles expand local paths, and listFilesWithWildcard
 * falls back to a storage client for remote ones, filtering by IncludeFiles. configureItemForType
 * stores a normalized "_URI" on the connection before reading the item's URI, so later
 * getConfiguredUri calls see it. The root and parent helpers (getRoot, getRelativePath,
 * getParentPath) underlie most path comparisons, and the only shared state is the connection kept
 * in a context under "connection".
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Every member is static. Methods that open a storage client close it in a finally block, so a
 * listing error never leaves one open.
 */
public class ItemHelper
{
	/**
	 ** Finds the URI of the connection's table that matches the given item name.
	 **
	 ** @param    context             The current context holding the connection.
	 ** @param    item                The managing RSBItem.
	 ** @param    fileName            The default list of included file extensions.
	 ** @param    itemName            The table or file name to look for.
	 **
	 ** @return   The matching URI, or null if none was found.
	 */
	public static String findMatchingUri(RSBContext context, RSBItem item, String fileName, String itemName) throws RSBException
	{
		String              result     = null;
		// The connection is read from the context under the key "connection". Any other object
		// stored there fails the cast with a ClassCastException.
		Connection2   connection = (Connection2) context.getObject("connection");
		ResultTable[]         tables;

		try
		{
			// Null filters ask for every result table. Any failure is rewrapped so that callers
			// only ever see an RSBException.
			tables = connection.findResultTables(null, null, null);
		}
		catch (Exception e)
		{
			throw ExceptionHelper.asRsbExceptionDefault((Throwable) e);
		}

		// baseUri prefers the item's URI and then falls back through the connection properties, in
		// the order set by getConfiguredUri.
		String baseUri = getConfiguredUri(connection, item);

		// The name "streamedtable" resolves to the base URI itself, unless TableIndex reports a
		// real table with that name.
		if (StringUtil.equalsIgnoreCase(itemName, "streamedtable") && !new TableIndex(tables).contains("streamedtable"))
			return baseUri;

		boolean     includeSubdirs = connection.getBooleanProperty("IncludeSubdirectories", false);
		boolean     remote         = isRemotePath(baseUri);
		// The extensions come from the connection's IncludeFiles, or from fileName when that is
		// empty. The split on commas does not trim, so "csv, txt" yields " txt".
		String[]    extensions     = StringUtil.firstNonEmpty(connection.getProperty("IncludeFiles"), fileName).split(",");
		String      slashPath      = itemName;
		String      backslashPath  = itemName;

		// With subdirectories included, underscores in the item name stand for directory
		// separators and the extension is dropped at the last dot. For example, "a_b_c.csv" gives
		// slashPath "a/b/c" and backslashPath "a\b\c".
		if (includeSubdirs)
		{
			String slashed = itemName.replace("_", "/");

			slashPath = slashed.substring(0, slashed.contains(".") ? slashed.lastIndexOf(".") : slashed.length());

			String backslashed = itemName.replace("_", "\\");

			backslashPath = backslashed.substring(0, backslashed.contains(".") ? backslashed.lastIndexOf(".") : backslashed.length());
		}

		// Keys are table paths below baseUri with their separators turned into "_" and their
		// extension removed. Each value is that table's lowercased extension.
		Hashtable<String, String>   tableMap = buildTableMap(tables, extensions, baseUri);
		String                      name     = itemName.toLowerCase();
		String                      ext      = null;

		// The lowercased name is split at its last dot, so "Orders.CSV" gives name "orders" and
		// ext "csv". ext stays null when the name has no dot.
		if (name.contains("."))
		{
			int lastDot = name.lastIndexOf(".");

			name = name.substring(0, lastDot);
			ext  = itemName.substring(lastDot + 1).toLowerCase();
		}

		String[]    candidateExts   = null;
		String      nestedCandidate = null;

		// A map hit builds the lowercased guesses that the loop below compares against. An
		// explicit extension is the only candidate; otherwise every configured extension is tried.
		// If no table URI matches later, this lowercased guess is what the method returns.
		if (tableMap.containsKey(name) && (ext == null || ext.equals(tableMap.get(name))))
		{
			if (ext != null)
				candidateExts = new String[] { ext };
			else
				candidateExts = extensions;

			// Local paths join with combinePath, and the nested form uses backslashes. Remote
			// paths are plain concatenation, so the name lands directly after baseUri's last
			// character.
			if (!remote)
			{
				nestedCandidate = StringUtil.combinePath(baseUri, name.replace("_", "\\")).toLowerCase();
				result          = StringUtil.combinePath(baseUri, name).toLowerCase();
			}
			else
			{
				nestedCandidate = (baseUri + name.replace("_", "/")).toLowerCase();
				result          = (baseUri + name).toLowerCase();
			}
		}

		// Each table URI is tried in order. An extension match or an in-scope name match returns
		// at once. Subdirectory suffix matches only overwrite result, so the last such table wins.
		for (ResultTable table : tables)
		{
			String uri = table.getAttribute("other:uri");

			if (StringUtil.isNullOrEmpty(uri))
				continue;

			// The table URI is brought into the same shape as result and nestedCandidate. For
			// local paths the root is stripped, then the parent is rejoined with the leaf, whose
			// "_" and "/" become backslashes. For remote paths "_" becomes "/".
			if (candidateExts != null)
			{
				String normalized = uri.toLowerCase();

				try
				{
					if (!remote)
					{
						normalized = getRelativePath(normalized);

						String leaf   = StringUtil.getFileName(normalized);
						String parent = "/";

						try
						{
							// If no parent can be taken, the leaf is joined under "/".
							parent = StringUtil.getParent(normalized);
						}
						catch (Exception e)
						{
							// no parent, keep the root
						}

						normalized = StringUtil.combinePath(parent, leaf.replace("_", "\\").replace("/", "\\")).toLowerCase();
					}
					else
						normalized = normalized.replace("_", "/");
				}
				catch (IOException e)
				{
					// compare against the lower-cased uri as is
				}

				boolean found = false;

				for (String candidateExt : candidateExts)
				{
					// For example, result "c:\data\orders" with candidate "csv" matches a
					// normalized "c:\data\orders.csv". On a match the table's original-case URI is
					// returned rather than the lowercased guess.
					if ((result + "." + candidateExt.toLowerCase()).equals(normalized) || (nestedCandidate + "." + candidateExt.toLowerCase()).equals(normalized))
					{
						result = uri;
						found  = true;
					}
				}

				if (found)
					return result;
			}

			try
			{
				String  leafName = StringUtil.getFileName(getRelativePath(uri));
				String  baseName = StringUtil.getBaseName(uri);
				// inScope holds when the URI sits directly in baseUri (or is baseUri, when baseUri
				// ends with the item name). It also holds for any remote table when subdirectories
				// are off and the item name has no dot.
				boolean inScope  = isInDirectory(uri, baseUri, baseUri.endsWith(itemName)) || (remote && !includeSubdirs && !itemName.contains("."));

				// Three name forms are accepted: the exact leaf name, the base name when the item
				// name has no extension, or the leaf with every dot removed. For example,
				// "orderscsv" matches "orders.csv".
				if ((itemName.equalsIgnoreCase(leafName) || !itemName.contains(".") && itemName.equalsIgnoreCase(baseName)
						|| itemName.equalsIgnoreCase(StringUtil.replace(leafName, ".", ""))) && inScope)
					return uri;

				// This checks a suffix match against the nested path, once with the URI cut at its
				// last dot and once with all dots removed. For example, ".../a/b/c.csv" ends with
				// "a/b/c".
				if (includeSubdirs && slashPath.contains("/"))
				{
					if (uri.substring(0, uri.contains(".") ? uri.lastIndexOf(".") : uri.length()).toLowerCase().endsWith(slashPath.toLowerCase()))
						result = uri;
					else if (uri.replace(".", "").toLowerCase().endsWith(slashPath.toLowerCase()))
						result = uri;
				}

				// This is the same suffix test using the backslash form, for local table URIs.
				if (includeSubdirs && backslashPath.contains("\\"))
				{
					if (uri.substring(0, uri.contains(".") ? uri.lastIndexOf(".") : uri.length()).toLowerCase().endsWith(backslashPath.toLowerCase()))
						result = uri;
					else if (uri.replace(".", "").toLowerCase().endsWith(backslashPath.toLowerCase()))
						result = uri;
				}
			}
			catch (IOException e)
			{
				// skip entries whose path cannot be split
			}
		}

		// The result is null when the map had no entry for the name and no table URI matched.
		return result;
	}

	/**
	 ** Expands a file specification into the list of matching local files.
	 **
	 ** @param    fileSpec            The file, folder or wildcard path.
	 ** @param    item                The managing RSBItem.
	 ** @param    singleFile          True to require single file only syntax.
	 ** @param    dirSeparator        The wildcard character.
	 **
	 ** @return   The matching files, or null for an empty specification or a remote path.
	 **
	 ** @throws   RSBException        If a single file is required but the specification does not name one.
	 */
	public static String[] listMatchingFiles(String fileSpec, RSBItem item, boolean singleFile, char dirSeparator) throws RSBException
	{
		String[] files = null;

		// An empty or null specification returns null, not an empty array.
		if (StringUtil.isNullOrEmpty(fileSpec))
			return files;

		// http and https URLs pass through as a single entry before any IncludeFiles or singleFile
		// check.
		if (fileSpec.startsWith("http://") || fileSpec.startsWith("https://"))
			return new String[] { fileSpec };

		String[] includeFiles = StringUtil.split(StringUtil.firstNonEmpty(item.getAttr("IncludeFiles"), "").toLowerCase(), ",");
		// '/' counts as the directory separator when it appears after the first character;
		// otherwise '\' is used. The parameter dirSeparator holds the wildcard character, not a
		// separator.
		char altDirSep = fileSpec.indexOf('/', 1) > 0 ? '/' : '\\';

		// In single-file mode the specification must end with "." plus one included extension. For
		// example, with IncludeFiles "csv,txt", "a.csv" passes, while "a.json" or a folder throws.
		if (singleFile)
		{
			boolean ok = false;

			for (String ext : includeFiles)
			{
				if (fileSpec.endsWith("." + ext.toLowerCase()))
				{
					ok = true;

					break;
				}
			}

			if (!ok)
				throw ExceptionHelper.invalidArgument("Only a single file may be specified at this time.", new Object[0]);

			return new String[] { fileSpec };
		}

		// Remote paths return null so that listFilesWithWildcard lists them through the storage
		// client.
		if (isRemotePath(fileSpec))
			return files;

		if (fileSpec.startsWith("file://"))
			fileSpec = StringUtil.fileUriToPath(fileSpec);

		// isFileExt is true when the last segment has no dot, as for a folder. For
		// "C:\data\*.csv", the star is at 8, the last separator at 7 and the last dot at 9, so
		// isFileExt is false.
		int     firstStarIdx    = fileSpec.indexOf(dirSeparator);
		int     lastDirSepIdx   = fileSpec.lastIndexOf(altDirSep);
		int     lastDotIdx      = fileSpec.lastIndexOf('.');
		boolean isFileExt       = lastDotIdx < lastDirSepIdx;
		boolean multipleDirs    = false;
		boolean wildcardFiles   = false;

		// A wildcard at index 0, or no wildcard at all (-1), sets neither flag.
		if (firstStarIdx > 0)
		{
			// A wildcard in a directory segment, or any wildcard with a dotless last segment,
			// needs a walk over directory levels. Otherwise a wildcard after the last separator
			// marks a file pattern: "C:\data\*.csv" sets only wildcardFiles.
			if (isFileExt || firstStarIdx < lastDirSepIdx)
				multipleDirs = true;

			if (!isFileExt && fileSpec.lastIndexOf(dirSeparator) > lastDirSepIdx)
				wildcardFiles = true;
		}

		// A plain file such as "C:\data\a.csv" sets no flag and is returned unchanged as the only
		// entry.
		if (isFileExt || multipleDirs || wildcardFiles)
		{
			String  baseDir   = fileSpec;
			String  fileSpecs = "*";

			// A last segment with a dot becomes the file pattern, so "C:\data\*.csv" gives
			// fileSpecs "*.csv". With a directory walk, the pattern is also cut off baseDir.
			if (!isFileExt && lastDotIdx > lastDirSepIdx)
			{
				fileSpecs = fileSpec.substring(lastDirSepIdx + 1);

				if (multipleDirs)
					baseDir = baseDir.substring(0, lastDirSepIdx);
			}

			String[]    pathSpecs = new String[0];

			// baseDir is cut at the last separator before the first wildcard, and the remaining
			// directory segments become one pattern per level. For "C:\data\*\in\*.csv", baseDir
			// becomes "C:\data" and the text "*\in" is split into level patterns.
			if (multipleDirs)
			{
				StringBuilder   prefix = new StringBuilder(baseDir.substring(0, firstStarIdx));
				int             idx    = prefix.lastIndexOf("" + altDirSep);

				baseDir = prefix.substring(0, idx);

				// When the file pattern is only the wildcard, everything after baseDir, including
				// the last segment, is treated as directory levels.
				if (!fileSpecs.equals("" + dirSeparator))
					pathSpecs = StringUtil.splitPath(fileSpec.substring(idx + 1, lastDirSepIdx), true, altDirSep);
				else
					pathSpecs = StringUtil.splitPath(fileSpec.substring(idx + 1), true, altDirSep);
			}
			else if (!isFileExt && fileSpecs.indexOf(dirSeparator) >= 0)
				baseDir = StringUtil.getParent(fileSpec);

			ArrayList<String>   fList = new ArrayList<>();

			// The walk starts at level 0 with an empty result list.
			collectFiles(baseDir, fileSpecs, includeFiles, pathSpecs, 0, dirSeparator, fList);

			files = fList.toArray(new String[0]);
		}
		else
			files = new String[] { fileSpec };

		return files;
	}

	/**
	 ** Walks the directories named by the path specs and collects the matching files.
	 **
	 ** @param    root                The root directory to traverse.
	 ** @param    fileSpecs           The file pattern to match.
	 ** @param    includeFiles        The included file extensions or patterns.
	 ** @param    traversePaths       The directory patterns to traverse, one per level.
	 ** @param    index               The current index in traversePaths.
	 ** @param    separator           The wildcard character.
	 ** @param    files               The list of files matching.
	 **
	 ** @throws   RSBException        In case of an error while listing.
	 */
	protected static void collectFiles(String root, String fileSpecs, String[] includeFiles, String[] traversePaths, int index, char separator, ArrayList<String> files) throws RSBException
	{
		try
		{
			// Each level lists the directories below root that match that level's pattern and
			// recurses into each with the next index. Files are gathered only after the last
			// level.
			if (index < traversePaths.length)
			{
				String[] dirs = StringUtil.listDirectories(root, traversePaths[index]);

				for (String dir : dirs)
					collectFiles(dir, fileSpecs, includeFiles, traversePaths, index + 1, separator, files);
			}
			else
			{
				// A bare wildcard or a pattern without a wildcard becomes "*". The shared include
				// array is trimmed and lowercased in place; this is repeatable, so later
				// directories see the same values.
				if (fileSpecs.equals("" + separator) || fileSpecs.indexOf(separator) < 0)
				{
					fileSpecs = "*";

					for (int i = 0; i < includeFiles.length; i++)
						includeFiles[i] = includeFiles[i].trim().toLowerCase();
				}

				for (String file : StringUtil.listFiles(root, fileSpecs))
				{
					// With no include entries every listed file is kept.
					if (includeFiles != null && includeFiles.length != 0)
					{
						for (String include : includeFiles)
						{
							// A file is added once for each include entry that matches it, by
							// pattern or by suffix. Overlapping entries such as "csv" and "*.csv"
							// therefore add it twice.
							if ((StringUtil.contains(include, "*", false) || StringUtil.isPattern(include)) && StringUtil.matchesPattern(include, file.toLowerCase())
									|| file.toLowerCase().endsWith(include))
								files.add(file);
						}
					}
					else
						files.add(file);
				}
			}
		}
		catch (Exception e)
		{
			// Errors from any level, including listing errors, abort the whole walk as one
			// RSBException.
			throw ExceptionHelper.asRsbExceptionDefault((Throwable) e);
		}
	}

	/**
	 ** Returns the path without its scheme and root part.
	 */
	public static String getRelativePath(String uri)
	{
		return uri.substring(getRoot(uri).length());
	}

	/**
	 ** Returns the scheme and root part (host, account or bucket) of the given uri, or an empty string.
	 */
	public static String getRoot(String uri)
	{
		String root  = null;
		String lower = uri.toLowerCase();

		if (lower.startsWith("sp://https://") || lower.startsWith("sp://http://"))
		{
			Regex pattern = new Regex("([a-zA-Z]+:\\/\\/[a-zA-Z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");

			if (pattern.matches(lower) && pattern.match(lower).group(1) != null)
				root = pattern.match(lower).group(1) + "/";
		}
		else if (lower.startsWith("ftp://") || lower.startsWith("ftps://") || lower.startsWith("sftp://")
				|| lower.startsWith("webhdfs://") || lower.startsWith("webhdfss://"))
		{
			Regex withPort = new Regex("([a-z]+:\\/\\/(?:[^\\/])+:[0-9]+)(\\/.*){0,1}");

			if (withPort.matches(lower) && withPort.match(lower).group(1) != null)
				root = withPort.match(lower).group(1) + "/";
			else
			{
				Regex withoutPort = new Regex("([a-z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");

				if (withoutPort.matches(lower) && withoutPort.match(lower).group(1) != null)
					root = withoutPort.match(lower).group(1) + "/";
			}
		}
		else if (lower.startsWith("abfs"))
		{
			// The long account-and-host form is tried before the short container-only form.
			Regex withHost    = new Regex("(abfs[s]{0,1}:\\/\\/[a-z0-9-]+@[a-z0-9]+\\.dfs\\.core\\.windows\\.net)(\\/.*){0,1}");
			Regex withoutHost = new Regex("(abfs[s]{0,1}:\\/\\/[a-z0-9-]+)(\\/.*){0,1}");

			if (withHost.matches(lower))
				root = withHost.match(lower).group(1) + "/";
			else if (withoutHost.matches(lower))
				root = withoutHost.match(lower).group(1) + "/";
		}
		else if (lower.startsWith("onelake"))
			root = "onelake://" + getLeadingSegments(lower, null, 2) + "/";
		else
		{
			boolean found = false;

			// Bucket schemes take the scheme plus their first segment. A missing bucket leaves
			// only the scheme.
			for (String scheme : new String[] { "s3://", "wasabi://", "os://", "gs://", "ibmobjectstorage://" })
			{
				if (lower.startsWith(scheme))
				{
					String bucket = getFirstSegment(lower, null);

					root  = scheme + (StringUtil.isNullOrEmpty(bucket) ? "" : bucket + "/");
					found = true;

					break;
				}
			}

			if (!found)
			{
				Regex schemePattern = new Regex("(^[a-z0-9]+:\\/\\/).*");

				if (schemePattern.matches(lower))
					root = schemePattern.match(lower).group(1);
			}
		}

		return StringUtil.firstNonEmpty(root, "");
	}

	/**
	 ** Returns the first path segment after the storage prefix.
	 */
	public static String getFirstSegment(String path, ConnectionBase properties)
	{
		return getLeadingSegments(path, properties, 1);
	}

	/**
	 ** Returns up to count leading path segments after the storage prefix, joined with '/'.
	 */
	public static String getLeadingSegments(String path, ConnectionBase properties, int count)
	{
		if (StringUtil.isNullOrEmpty(path))
			return path;

		// The prefix comes from the normalized path but is cut from the original path, so the
		// original casing survives. It is cut only when the normalized path starts with it,
		// ignoring case.
		String  normalized = StringUtil.normalizePath(path);
		String  prefix     = UriParser.resolve(normalized, properties).getPrefix();
		int     length     = prefix.length();

		if (!StringUtil.isNullOrEmpty(prefix) && StringUtil.startsWith(normalized, prefix, true))
			path = path.substring(length);

		String[] segments = StringUtil.splitTokens(path, true, "/", true);

		// Fewer segments than count simply returns all of them.
		return StringUtil.join("/", segments, 0, Math.min(count, segments.length));
	}

	private static boolean isInDirectory(String uri, String directory, boolean uriIsDirectory)
	{
		// Both sides use backslashes and end with one, and they are compared ignoring case. For
		// example, "C:/data/a.csv" is in "C:\data".
		String dir = directory.replace("/", "\\");

		if (!dir.endsWith("\\"))
			dir = dir + "\\";

		String path   = uri.replace("/", "\\");
		// When uriIsDirectory is set, the URI itself is compared rather than its parent.
		String parent = uriIsDirectory ? path : path.substring(0, path.lastIndexOf("\\"));

		if (!parent.endsWith("\\"))
			parent = parent + "\\";

		return StringUtil.equalsIgnoreCase(parent, dir);
	}

	/**
	 ** Maps each table path below the base uri (separators replaced by '_', extension removed) to its extension.
	 */
	private static Hashtable<String, String> buildTableMap(ResultTable[] tables, String[] extensions, String baseUri) throws RSBException
	{
		Hashtable<String, String>   map  = new Hashtable<>();
		// For example, with base "c:\data", the URI "C:\data\sub\orders.csv" and extension "csv",
		// the table becomes key "sub_orders" with value "csv".
		String                      base = StringUtil.replace(baseUri, "/", "\\").toLowerCase();

		for (ResultTable table : tables)
		{
			String uri = table.getAttribute("other:uri");

			if (StringUtil.isNullOrEmpty(uri))
				continue;

			String path       = StringUtil.replace(uri, "/", "\\").toLowerCase();
			String matchedExt = null;

			for (String ext : extensions)
			{
				// The test is a plain suffix without the dot. When several extensions match, the
				// last one in the list wins.
				if (path.endsWith(ext.toLowerCase()))
					matchedExt = ext;
			}

			// A table whose path equals the base itself is skipped. A later table with the same
			// key overwrites an earlier one.
			if (matchedExt != null && !path.equals(base))
			{
				if (path.startsWith(base))
					path = path.substring(base.length());

				if (path.startsWith("/") || path.startsWith("\\"))
					path = path.substring(1);

				// One character more than the extension is cut off, for the dot.
				map.put(StringUtil.replace(path.substring(0, path.length() - (matchedExt.length() + 1)), "\\", "_"), matchedExt.toLowerCase());
			}
		}

		return map;
	}

	/**
	 ** Checks whether the given path belongs to a storage that uses '/' as separator.
	 **
	 ** @param    path                The filesystem path or url to check.
	 **
	 ** @return   True if the given path is not a local filesystem path.
	 */
	public static boolean isRemotePath(String path)
	{
		// A null or empty path counts as local. Anything else is decided by the storage type
		// resolved from the path.
		if (StringUtil.isNullOrEmpty(path))
			return false;

		return StorageUtil.isRemote(UriParser.resolve(path, null));
	}

	/**
	 ** Checks whether the given path is a path of the local file system: no scheme, or file:
	 ** (not a URL of a web server or a storage service).
	 */
	public static boolean isLocalPath(String path)
	{
		return StringUtil.isLocalPath(path);
	}

	public static void configureItem(RSBContext context, RSBItem item, Connection2 connection) throws RSBException
	{
		// LOCAL acts as a placeholder that applySettingsForUri replaces with the type resolved
		// from the item's URI.
		configureItemForType(DriverTypes.LOCAL, context, item, connection);
	}

	public static void configureItemForType(DriverType type, RSBContext context, RSBItem item, Connection2 connection) throws RSBException
	{
		// The item's URISeparator wins over the connection's.
		String separator = StringUtil.firstNonEmpty(item.getAttr("URISeparator"), connection.getProperty("URISeparator"));

		// "_URI" is normalized once for each connection, using a fresh item and probing for
		// directories so that folders get a trailing separator. Later calls reuse the stored
		// value.
		if (StringUtil.isNullOrEmpty(connection.getProperty("_URI")))
			connection.setProperty("_URI", normalizeUris(connection, Items.newItem(), getConfiguredUri(connection, null), separator, true));

		// This reads after "_URI" is set, so an item without its own URI inherits the normalized
		// connection URI.
		String uri = getConfiguredUri(connection, item);

		if (!StringUtil.isNullOrEmpty(item.getAttr("URI")))
			uri = normalizeUris(connection, item, uri, separator, false);

		item.setAttr("URI", uri);
		applySettingsForUri(uri, type, item, connection, context);
	}

	public static void applyConnectionSettings(DriverType type, RSBItem item, Connection2 connection, RSBContext context) throws RSBException
	{
		// With no URI, a LOCAL type is resolved from null.
		applySettingsForUri(null, type, item, connection, context);
	}

	/**
	 ** Copies the connection settings to the item and lets the storage type configure it.
	 */
	private static void applySettingsForUri(String uri, DriverType type, RSBItem item, Connection2 connection, RSBContext context) throws RSBException
	{
		// copyProperty and the checks below only fill attributes that are empty on the item.
		// Values already on the item always win over the connection's.
		ConfigParser.applyConfig(item, connection);
		copyProperty(connection, item, "user");
		copyProperty(connection, item, "password");
		copyProperty(connection, item, "StorageBaseURL");

		if (StringUtil.isNullOrEmpty(item.getAttr("StorageBaseURL")))
		{
			// StorageBaseURL falls back to the connection's url, and then to CustomURL.
			if (!StringUtil.isNullOrEmpty(connection.getProperty("url")))
				item.setAttr("StorageBaseURL", connection.getProperty("url"));
			else if (!StringUtil.isNullOrEmpty(connection.getProperty("CustomURL")))
				item.setAttr("StorageBaseURL", connection.getProperty("CustomURL"));
		}

		copyProperty(connection, item, "IncludeFiles");
		copyProperty(connection, item, "ExcludeFiles");

		if (StringUtil.isNullOrEmpty(item.getAttr("IncludeSubdirectories")))
		{
			// "__IncludeSubdirectories" takes precedence over "IncludeSubdirectories".
			String includeSubdirs = StringUtil.firstNonEmpty(connection.getProperty("__IncludeSubdirectories"), connection.getProperty("IncludeSubdirectories"));

			if (!StringUtil.isNullOrEmpty(includeSubdirs))
				item.setAttr("IncludeSubdirectories", includeSubdirs);
		}

		copyProperty(connection, item, "DirectoryRetrievalDepth");
		copyProperty(connection, item, "OverrideCharset");
		copyProperty(connection, item, "kerberostoken");
		copyProperty(connection, item, "QuoteCharacter");
		copyProperty(connection, item, "QuoteEscapeCharacter");

		if (StringUtil.isNullOrEmpty(item.getAttr("authscheme")))
		{
			String authScheme = connection.getProperty("authscheme");

			if (!StringUtil.isNullOrEmpty(authScheme))
			{
				// KERBEROSDELEGATION is stored under the name PROPRIETARY. Every other scheme is
				// copied as given.
				if (StringUtil.equalsIgnoreCase(authScheme, "KERBEROSDELEGATION"))
					authScheme = "PROPRIETARY";

				item.setAttr("authscheme", authScheme);
			}
		}

		applyOAuthSettings(item, connection);

		// The placeholder type is replaced by the one resolved from the URI before the type
		// configures the item.
		if (type == DriverTypes.LOCAL)
			type = UriParser.resolve(uri, connection);

		type.configure(connection, context, item);
		// The check runs after the type has configured the item, so a StorageBaseURL set by the
		// type is checked as well.
		validateStorageBaseUrl(item, null);
	}

	public static void applyOAuthSettings(RSBItem item, ConnectionBase properties) throws RSBException
	{
		// The item's own OAuthVersion always overrides version. Otherwise the connection's
		// OAuthVersion fills version only when version is empty or "disabled" and the connection's
		// value is not "disabled".
		if (!StringUtil.isNullOrEmpty(item.getAttr("OAuthVersion")))
			item.setAttr("version", item.getAttr("OAuthVersion"));
		else if ((StringUtil.isNullOrEmpty(item.getAttr("version")) || item.getAttr("version").toLowerCase().equals("disabled"))
				&& !StringUtil.isNullOrEmpty(properties.getProperty("OAuthVersion")) && !properties.getProperty("OAuthVersion").toLowerCase().equals("disabled"))
			item.setAttr("version", properties.getProperty("OAuthVersion"));

		// Unlike the other settings here, a connection access token overwrites both token
		// attributes even when the item already has them.
		if (!StringUtil.isNullOrEmpty(properties.getProperty("OAuthAccessToken")))
		{
			item.setAttr("token", properties.getProperty("OAuthAccessToken"));
			item.setAttr("OAuthAccessToken", properties.getProperty("OAuthAccessToken"));
		}

		if (StringUtil.isNullOrEmpty(item.getAttr("token_secret")) && !StringUtil.isNullOrEmpty(properties.getProperty("OAuthAccessTokenSecret")))
			item.setAttr("token_secret", properties.getProperty("OAuthAccessTokenSecret"));

		if (StringUtil.isNullOrEmpty(item.getAttr("client_id")) && !StringUtil.isNullOrEmpty(properties.getProperty("OAuthClientId")))
			item.setAttr("client_id", properties.getProperty("OAuthClientId"));

		if (StringUtil.isNullOrEmpty(item.getAttr("client_secret")) && !StringUtil.isNullOrEmpty(properties.getProperty("OAuthClientSecret")))
			item.setAttr("client_secret", properties.getProperty("OAuthClientSecret"));

		if (StringUtil.isNullOrEmpty(item.getAttr("launch_browser_cmd")) && !StringUtil.isNullOrEmpty(properties.getProperty("OAuthLaunchBrowserCmd")))
			item.setAttr("launch_browser_cmd", properties.getProperty("OAuthLaunchBrowserCmd"));
	}

	public static void applyRegionSettings(RSBItem item, ConnectionBase properties, String defaultRegion) throws RSBException
	{
		ConfigParser.applyConfig(item, properties);

		String region = properties.getProperty("Region");

		// The connection's Region wins over defaultRegion. Nothing is set when both are missing.
		if (defaultRegion != null || !StringUtil.isNullOrEmpty(region))
			item.setAttr("Region", StringUtil.firstNonEmpty(region, defaultRegion));

		if (StringUtil.isNullOrEmpty(item.getAttr("UseVirtualHosting")))
			item.setAttr("UseVirtualHosting", StringUtil.firstNonEmpty(properties.getProperty("UseVirtualHosting"), "true"));
	}

	public static void applyAzureSettings(RSBItem item, ConnectionBase properties) throws RSBException
	{
		ConfigParser.applyConfig(item, properties);
		// The account is taken, in order, from the item, AzureStorageAccount, AzureAccount and
		// then Account.
		item.setAttr("account",
				StringUtil.firstNonEmpty(item.getAttr("account"),
				StringUtil.firstNonEmpty(properties.getProperty("AzureStorageAccount"), StringUtil.firstNonEmpty(properties.getProperty("AzureAccount"), properties.getProperty("Account")))));

		if (StringUtil.isNullOrEmpty(item.getAttr("accesskey")))
		{
			if (!StringUtil.isNullOrEmpty(properties.getProperty("AzureAccessKey")))
				item.setAttr("accesskey", properties.getProperty("AzureAccessKey"));
			else if (!StringUtil.isNullOrEmpty(properties.getProperty("accesskey")))
				item.setAttr("accesskey", properties.getProperty("accesskey"));
		}

		if (StringUtil.isNullOrEmpty(item.getAttr("AzureSharedAccessSignature")))
		{
			if (!StringUtil.isNullOrEmpty(properties.getProperty("AzureSharedAccessSignature")))
				item.setAttr("AzureSharedAccessSignature", properties.getProperty("AzureSharedAccessSignature"));
			else if (!StringUtil.isNullOrEmpty(properties.getProperty("SharedAccessSignature")))
				item.setAttr("AzureSharedAccessSignature", properties.getProperty("SharedAccessSignature"));
		}

		// AzureEnvironment is always overwritten from the connection, defaulting to GLOBAL.
		item.setAttr("AzureEnvironment", StringUtil.firstNonEmpty(properties.getProperty("AzureEnvironment"), "GLOBAL"));
	}

	public static void validateStorageBaseUrl(RSBItem item, String examples) throws RSBException
	{
		String attr = item.getAttr("StorageBaseURL");

		// An unset StorageBaseURL passes. The scheme check ignores case.
		if (attr != null)
		{
			String lower = attr.toLowerCase();

			if (!lower.startsWith("http://") && !lower.startsWith("https://"))
			{
				String message = "StorageBaseURL must start with 'http://' or 'https://'.";

				if (examples != null)
					message = message + " Examples: " + examples;

				throw ExceptionHelper.create(message);
			}
		}
	}

	private static void copyProperty(ConnectionBase properties, RSBItem item, String name) throws RSBException
	{
		String value = properties.getProperty(name);

		// The value is copied only when the item's attribute is empty and the connection's value
		// is not.
		if (StringUtil.isNullOrEmpty(item.getAttr(name)) && !StringUtil.isNullOrEmpty(value))
			item.setAttr(name, value);
	}

	/**
	 ** Splits the item's URI by the separator and expands each part into the matching files.
	 */
	public static ArrayList<String> resolveUris(RSBContext context, RSBItem item, String separator, char wildcard) throws RSBException
	{
		// Without a separator the URI is returned as one entry, with backslashes turned into
		// slashes, and is neither expanded nor checked.
		if (StringUtil.isNullOrEmpty(separator))
		{
			ArrayList<String> list = new ArrayList<>();

			list.add(StringUtil.replace(item.getAttr("URI"), "\\", "/"));

			return list;
		}

		String[]            uris = StringUtil.split(StringUtil.replace(item.getAttr("URI"), "\\", "/"), separator);
		ArrayList<String>   list = new ArrayList<>();

		if (uris != null)
		{
			Connection2 connection = (Connection2) context.getObject("connection");

			for (String uri : uris)
			{
				// The item is prepared for each URI before listing, so settings from the URI apply
				// to that listing.
				UriParser.prepareItem(connection, item, uri);

				String[] files = listFilesWithWildcard(uri, context, item, false, wildcard);

				if (files != null && files.length > 0)
					list.addAll(StringUtil.toList(files));
				else
				{
					// A URI that expands to nothing is kept as written, so each URI adds at least
					// one entry.
					list.add(uri);
				}
			}
		}

		// Because every URI adds an entry, this error arises only when the split yields no URIs.
		if (list.size() == 0)
			throw ExceptionHelper.create("The specified data source is not valid, please make sure the file or folder exists.");

		return list;
	}

	/**
	 ** Checks whether the item's URI refers to more than one source (several uris, a folder or a wildcard).
	 */
	public static boolean isMultipleSources(RSBItem item, ArrayList<String> list, String separator, char wildcard) throws RSBException
	{
		boolean     multiple = false;
		String[]    uris     = StringUtil.split(StringUtil.replace(item.getAttr("URI"), "\\", "/"), separator);
		// The list size is read before the checks below.
		int         size     = list.size();

		if (uris != null)
		{
			// Several URIs, or more than one listed file, always count as multiple sources.
			if (uris.length > 1)
				multiple = true;
			else if (list != null && size > 1)
				multiple = true;
			else if (list != null && size == 1)
			{
				String uri = uris[0];

				// A single http or https URL is never multiple.
				if (!uri.startsWith("http://") && !uri.startsWith("https://"))
				{
					if (isRemotePath(uri))
					{
						int lastSlash = uri.lastIndexOf("/");
						int lastDot   = uri.lastIndexOf(".");

						if (lastSlash == -1)
						{
							if (lastDot == -1 || uri.indexOf(wildcard) > 0)
								multiple = true;
						}
						else if (lastDot < lastSlash || uri.substring(lastSlash).indexOf(wildcard) > 0)
							multiple = true;
					}
					else if (uri.indexOf('*') > 0)
						multiple = true;
					else if (uri.lastIndexOf('.') < uri.lastIndexOf('/'))
						multiple = true;
				}
			}
		}

		return multiple;
	}

	public static String getInputUri(RSBContext context, String tableName) throws RSBException
	{
		String      input = context.getInput("URI");
		ResultTable   table = ConfigParser.getResultTable(context, tableName, true);

		// The table is looked up even when an input URI is given, but its URI is used only when
		// the input is missing.
		return input != null ? input : table.getAttribute("other:uri");
	}

	public static String[] listFiles(String uri, RSBContext context, RSBItem item, boolean singleFile) throws RSBException
	{
		return listFilesWithWildcard(uri, context, item, singleFile, '*');
	}

	/**
	 ** Lists the files for the given uri, locally or through the storage client for remote paths.
	 */
	public static String[] listFilesWithWildcard(String uri, RSBContext context, RSBItem item, boolean singleFile, char wildcard) throws RSBException
	{
		// A non-null result means the path was handled locally. Null with a URI means a remote
		// path that needs the storage client.
		String[] files = listMatchingFiles(uri, item, singleFile, wildcard);

		if (files == null && !StringUtil.isNullOrEmpty(uri))
		{
			String              includeFiles = StringUtil.firstNonEmpty(item.getAttr("IncludeFiles"), "").toLowerCase();
			ArrayList<String>   list         = new ArrayList<>();
			StorageRequest      request      = new StorageRequest(context, item, uri);
			Result2             client       = request.openClient();

			try
			{
				String  path        = request.getPath();
				// A path is a directory when it ends with "/", or when it is empty on remote
				// storage, as at a bucket root.
				boolean isDirectory = path.endsWith("/") || StorageUtil.isRemote(request.getStorageType()) && path.length() == 0;
				int     lastSlash   = path.lastIndexOf("/");

				// a last segment starting with the wildcard lists its parent directory
				if (lastSlash != -1 && lastSlash + 1 < path.length() && path.substring(lastSlash + 1).charAt(0) == wildcard)
				{
					if (path.substring(lastSlash + 1).endsWith(String.valueOf(wildcard)))
						includeFiles = includeFiles + "," + wildcard;

					isDirectory = true;
					path        = path.substring(0, lastSlash + 1);
				}

				if (isDirectory)
				{
					// The listing honours the same include list that filterByExtension applies
					// afterwards.
					request.setAttr("IncludeFiles", includeFiles);
					collectRemoteFiles(client, request.getStorageType(), path, list);
				}
				else
				{
					list.add(uri);
					// NOEXT lets an extensionless single file pass the filter.
					includeFiles = includeFiles + ",NOEXT";
				}
			}
			finally
			{
				client.close();
			}

			// Listed entries get the URI's root added when it is missing.
			return filterByExtension(StringUtil.split(includeFiles, ","), list, getRoot(uri));
		}

		return files;
	}

	/**
	 ** Keeps the files matching one of the extensions and prefixes them with the root where missing.
	 ** <p>"*" keeps every file; "NOEXT" also keeps files without an extension.</p>
	 */
	public static String[] filterByExtension(String[] extensions, ArrayList<String> list, String root)
	{
		boolean matchAll   = false;
		boolean allowNoExt = false;

		for (String ext : extensions)
		{
			if (ext.equals("*"))
				matchAll = true;
			else if (StringUtil.equalsIgnoreCase(ext, "NOEXT"))
				allowNoExt = true;
		}

		ArrayList<String> result = new ArrayList<>();

		for (String file : list)
		{
			// Files are tested against the extensions unless "*" was given or the file is dotless
			// with NOEXT set. Suffixes are compared raw against the lowercased name, and a file
			// with no match is dropped.
			if (!matchAll && (!allowNoExt || file.indexOf('.') >= 0))
			{
				for (String ext : extensions)
				{
					if (file.toLowerCase().endsWith(ext))
					{
						if (file.startsWith(root))
						{
							result.add(file);

							break;
						}

						result.add(root + file);

						break;
					}
				}

				continue;
			}

			if (file.startsWith(root))
			{
				result.add(file);

				continue;
			}

			result.add(root + file);
		}

		return result.toArray(new String[0]);
	}

	private static void collectRemoteFiles(Result2 client, DriverType type, String path, ArrayList<String> list)
	{
		Hashtable<String, String> seen = new Hashtable<>();

		try
		{
			for (Iterator iterator = client.listChildren(new FileEntry(type, path)).iterator(); iterator.hasNext();)
			{
				FileEntry entry = (FileEntry) iterator.next();

				// Only files are kept, deduplicated by name rather than path, so a second file
				// with the same name is skipped.
				if (entry.isFile() && !seen.containsKey(entry.getName()))
				{
					seen.put(entry.getName(), "");
					list.add(entry.getPath());
				}
			}
		}
		catch (RSBException e)
		{
			// keep the files listed so far
		}
	}

	/**
	 ** Normalizes each separated uri; when requested, directories get a trailing separator.
	 */
	public static String normalizeUris(Connection2 connection, RSBItem item, String uris, String separator, boolean resolveDirectories) throws RSBException
	{
		// A fresh context carries the connection so that getEntryKind can find it.
		RSBContext context = new ContextFactory().createContext();

		context.setObject("connection", connection);

		String[] parts;

		if (StringUtil.isNullOrEmpty(separator))
			parts = new String[] { StringUtil.trim(uris) };
		else
			parts = StringUtil.splitTokens(uris, true, separator, true);

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];

			if (StringUtil.isNullOrEmpty(part))
				continue;

			// Empty parts are skipped, so separators only ever appear between kept parts.
			if (builder.length() > 0)
				builder.append(separator);

			UriParser.prepareItem(connection, item, part);

			DriverType type          = UriParser.resolve(part, connection);
			// The separator is "/" for remote types and the platform separator otherwise.
			String      pathSeparator = getSeparator(type);

			// Local parts that are neither patterns, "{" expressions, folders nor existing files
			// must at least list (as the entries of an archive do); otherwise the data source is
			// rejected.
			if (UriParser.resolve(uris, connection) == DriverTypes.LOCAL && part.indexOf('*') < 0 && !part.startsWith("{") && !StringUtil.isDirectory(part) && !StringUtil.exists(part))
			{
				try
				{
					// Only an entry of unknown kind is listed. Any exception, from the kind check
					// or the listing, rejects the part by name.
					if (getEntryKind(part, context, item) == FileEntry.EntryType.UNKNOWN)
						StringUtil.listFiles(part, StringUtil.getFileName(part));
				}
				catch (Exception e)
				{
					throw ExceptionHelper.create("The specified data source '{0}' is not valid, please make sure the file or folder exists.", part);
				}
			}

			String normalized;

			if (type == DriverTypes.FILE)
				normalized = StorageUtil.toLocalPath(getRelativePath(part));
			else
			{
				normalized = StringUtil.replace(part, File.separator, "/");

				// A SharePoint URI that is only a scheme becomes the default Documents folder.
				if (type == DriverTypes.SHAREPOINT && normalized.endsWith("://"))
					normalized = "sp://Documents/";
			}

			if (resolveDirectories && type != DriverTypes.LOCAL && !normalized.endsWith(pathSeparator) && !normalized.endsWith(pathSeparator + "*"))
			{
				// Probing uses a copy configured for this part's type, so the caller's item keeps
				// its attributes.
				RSBItem itemCopy = Items.copy(item);

				itemCopy.setAttr("URI", normalized);
				applySettingsForUri(normalized, type, itemCopy, connection, context);

				if (getEntryKind(normalized, context, itemCopy) == FileEntry.EntryType.DIRECTORY)
					normalized = normalized + pathSeparator;
			}

			builder.append(normalized);
		}

		return builder.toString();
	}

	/**
	 ** Returns the first configured uri of the item or connection, or an empty string.
	 */
	public static String getConfiguredUri(ConnectionBase properties, RSBItem item) throws RSBException
	{
		String uri = "";

		if (item != null)
			uri = item.getAttr("URI");

		// The order is the item's URI, "_URI", URI, DataSource and then ExcelFile, with an empty
		// string when none is set.
		String result = StringUtil.firstNonEmpty(StringUtil.firstNonEmpty(StringUtil.firstNonEmpty(StringUtil.firstNonEmpty(StringUtil.firstNonEmpty(uri, properties.getProperty("_URI")), properties.getProperty("URI")), properties.getProperty("DataSource")),
				properties.getProperty("ExcelFile")), "");

		// The item is prepared even when it is null, since only the connection may be given.
		UriParser.prepareItem(properties, item, result);

		return result;
	}

	/**
	 ** Determines whether the given uri names a file or a directory.
	 */
	public static FileEntry.EntryType getEntryKind(String uri, RSBContext context, RSBItem item) throws RSBException
	{
		String              path       = StringUtil.trim(uri);
		Connection2   connection = (Connection2) context.getObject("connection");
		DriverType         type       = UriParser.resolve(path, connection);

		// File-only storage types are always treated as files, without any listing.
		if (type.isFileOnly())
			return FileEntry.EntryType.FILE;

		if (type == DriverTypes.FILE)
		{
			path = StorageUtil.toLocalPath(getRelativePath(path));

			try
			{
				// For the file type, local filesystem checks decide first. Errors are logged and
				// the method falls through to listing.
				if (StringUtil.isFile(path))
					return FileEntry.EntryType.FILE;

				if (StringUtil.isDirectory(path))
					return FileEntry.EntryType.DIRECTORY;
			}
			catch (Exception e)
			{
				connection.getLogger().log(1, LogCategory.STORAGE, e);
			}
		}

		String separator = getSeparator(type);

		// An empty path, or one ending in the separator, counts as a directory.
		if (StringUtil.isNullOrEmpty(path) || StringUtil.endsWith(path, separator, false))
			return FileEntry.EntryType.DIRECTORY;

		RSBItem itemCopy = Items.copy(item);

		// The copy lists every direct child, whatever the configured filters or recursion.
		itemCopy.setAttr("IncludeFiles", "*");
		itemCopy.setAttr("IncludeSubdirectories", "false");

		Result2         client     = null;
		boolean         listFailed = false;

		try
		{
			if (getRoot(path).length() >= path.length())
				return FileEntry.EntryType.DIRECTORY;

			String          parent  = path.substring(0, path.lastIndexOf(separator) + 1);
			String          name    = path.substring(parent.length());
			StorageRequest  request = new StorageRequest(context, itemCopy, parent);

			client = request.openClient();

			ArrayList   entries = listEntries(client, new FileEntry(request.getStorageType(), request.getPath()));
			boolean     isFile  = false;
			boolean     isDir   = false;

			for (FileEntry entry : (ArrayList<FileEntry>) entries)
			{
				if (StringUtil.equalsIgnoreCase(name, entry.getName()))
				{
					// A name that appears as both a file and a directory is reported as a file.
					isFile |= entry.isFile();
					isDir  |= entry.isDirectory();
				}
			}

			if (isFile)
				return FileEntry.EntryType.FILE;

			if (isDir)
				return FileEntry.EntryType.DIRECTORY;
		}
		catch (Exception e)
		{
			connection.getLogger().log(1, LogCategory.STORAGE, e);
			listFailed = true;
		}
		finally
		{
			if (client != null)
				client.close();
		}

		// when the parent could not be listed, try listing the path as a directory
		try
		{
			// The path is listed as a directory only when its parent could not be listed. A parent
			// listed without the name gives UNKNOWN.
			if (listFailed && listFiles(path + separator, context, itemCopy, false).length > 0)
				return FileEntry.EntryType.DIRECTORY;
		}
		catch (Exception e)
		{
			connection.getLogger().log(1, LogCategory.STORAGE, e);
		}

		return FileEntry.EntryType.UNKNOWN;
	}

	/**
	 ** Checks whether the given uri exists in its parent directory; uris without a parent count as existing.
	 */
	public static boolean entryExists(String uri, RSBContext context, RSBItem item) throws RSBException
	{
		String parent = getParentPath(uri);

		// Root-only URIs and URIs without a separator have no parent and count as existing.
		if (parent == null)
			return true;

		String  name     = uri.substring(parent.length());
		RSBItem itemCopy = Items.copy(item);

		itemCopy.setAttr("IncludeFiles", "*");
		itemCopy.setAttr("IncludeSubdirectories", "false");

		StorageRequest  request = new StorageRequest(context, itemCopy, parent);
		Result2         client  = request.openClient();

		try
		{
			try
			{
				Iterator iterator = client.listChildren(new FileEntry(request.getStorageType(), request.getPath())).iterator();

				while (iterator.hasNext())
				{
					if (StringUtil.equalsIgnoreCase(((FileEntry) iterator.next()).getName(), name))
						return true;
				}

				return false;
			}
			catch (StorageException e)
			{
				int code = e.getCode();

				// These listing error codes mean the entry does not exist; any other code is
				// rethrown.
				if (code != 524290 && code != 524292 && code != 524289)
					throw e;

				return false;
			}
		}
		finally
		{
			// The client is closed on every return path and on rethrow.
			client.close();
		}
	}

	/**
	 ** Returns the parent path including its trailing separator, or null if there is none below the root.
	 */
	public static String getParentPath(String uri)
	{
		if (StringUtil.isNullOrEmpty(uri))
			return null;

		String root = getRoot(uri);

		if (uri.length() <= root.length())
			return null;

		char last = uri.charAt(uri.length() - 1);

		// A trailing separator is dropped first, so "C:\data\in\" gives "C:\data\".
		if (last == '/' || last == '\\')
			uri = uri.substring(0, uri.length() - 1);

		// Whichever of '/' or '\' appears last is used, so mixed separators also work.
		int lastSeparator = Math.max(uri.lastIndexOf("/"), uri.lastIndexOf("\\"));

		if (lastSeparator == -1)
			return null;

		return uri.substring(0, lastSeparator + 1);
	}

	public static boolean endsWithSeparator(String path)
	{
		if (StringUtil.isNullOrEmpty(path))
			return false;

		// Both '/' and the platform separator count as separators.
		return StringUtil.endsWith(path, "/", false) || StringUtil.endsWith(path, File.separator, false);
	}

	public static boolean startsWithSeparator(String path)
	{
		if (StringUtil.isNullOrEmpty(path))
			return false;

		return StringUtil.startsWith(path, "/", false) || StringUtil.startsWith(path, File.separator, false);
	}

	public static String stripLeadingSlash(String path)
	{
		// Only one leading '/' is removed, and backslashes are left as they are.
		if (!StringUtil.isNullOrEmpty(path) && StringUtil.startsWith(path, "/", false))
			return path.substring(1);

		return path;
	}

	public static String stripTrailingSlash(String path)
	{
		if (!StringUtil.isNullOrEmpty(path) && StringUtil.endsWith(path, "/", false))
			return path.substring(0, path.length() - 1);

		return path;
	}

	public static String ensureTrailingSlash(String path)
	{
		return appendSlash(path, "");
	}

	public static String appendSlash(String path, String defaultValue)
	{
		// An empty path yields defaultValue, so ensureTrailingSlash returns an empty string for
		// one.
		if (StringUtil.isNullOrEmpty(path))
			return defaultValue;

		// A path already ending in the platform separator keeps it rather than gaining a '/'.
		if (!endsWithSeparator(path))
			return path + "/";

		return path;
	}

	public static String getSeparator(DriverType type)
	{
		return StorageUtil.isRemote(type) ? "/" : File.separator;
	}

	public static String joinPath(String first, String second)
	{
		return joinPathWith(first, second, "/");
	}

	public static String joinPathWith(String first, String second, String separator)
	{
		if (StringUtil.isNullOrEmpty(first) && StringUtil.isNullOrEmpty(second))
			return "";

		if (StringUtil.isNullOrEmpty(first))
			return second;

		if (StringUtil.isNullOrEmpty(second))
			return first;

		// The separator is added only when neither side has one, so ("a", "b") gives "a/b" and
		// ("a/", "b") gives "a/b".
		if (!endsWithSeparator(first) && !startsWithSeparator(second))
			return first + separator + second;

		return first + second;
	}

	public static boolean isRecursive(StorageRequest request) throws RSBException
	{
		// A missing DirectoryRetrievalDepth reads as -1 and still counts as recursive. Only an
		// explicit 0 turns recursion off.
		return request.getBoolean("IncludeSubdirectories", false) && request.getInt("DirectoryRetrievalDepth", -1) != 0;
	}

	/**
	 ** Lists the entries of a directory; listing errors with known codes give an empty list.
	 */
	public static ArrayList<FileEntry> listEntries(Result2 client, FileEntry directory) throws RSBException
	{
		try
		{
			return client.listChildren(directory);
		}
		catch (StorageException e)
		{
			int code = e.getCode();

			// Listing errors with these codes give an empty listing. Other storage errors, and
			// exceptions of other types, propagate.
			if (code != 524290 && code != 524294 && code != 524289 && code != 524291 && code != 524292)
				throw e;

			return StorageUtil.emptyListing();
		}
	}

	public static JsonPath createParser(String text) throws RSBException
	{
		JsonPath parser = new JsonPath();

		parser.setStrict(true);
		parser.config("StringProcessingOptions=3");
		parser.setInput(text);
		// The text is parsed at once in strict mode, so malformed input throws here and the
		// returned parser is already populated.
		parser.parse();

		return parser;
	}
}
