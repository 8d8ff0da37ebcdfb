package NorvaNo;

/**
 * Names the tables of a folder of files: the file's path below the listed folder, with the
 * folder separators replaced by the path separator (orders/2024/jan.csv gives
 * orders_2024_jan.csv when sub folders are listed, jan.csv otherwise), and without the file
 * extension when extensions are left out.
 */
public class TableNameBuilder
{
    private final String pathSeparator;
    private final boolean excludeFileExtensions;
    private final boolean includeSubDirectories;

    public TableNameBuilder(String pathSeparator, boolean excludeFileExtensions, boolean includeSubDirectories)
    {
        // A null separator defaults to "_".
        this.pathSeparator = pathSeparator == null ? "_" : pathSeparator;
        this.excludeFileExtensions = excludeFileExtensions;
        this.includeSubDirectories = includeSubDirectories;
    }

    /**
     * The table name of the entry.
     *
     * @param entryPath the path of the file (as the listing gives it)
     * @param basePath the path of the listed folder, or null
     */
    public String buildName(String entryPath, String basePath)
    {
        // Backslashes become slashes so that Windows paths can be compared with the base path.
        String path = entryPath == null ? "" : entryPath.replace('\\', '/');
        String base = basePath == null ? "" : basePath.replace('\\', '/');
        if (!base.isEmpty() && !base.endsWith("/"))
        {
            base = base + "/";
        }
        // An entry outside the base keeps its whole path.
        String relative = !base.isEmpty() && path.startsWith(base) ? path.substring(base.length()) : path;
        while (relative.startsWith("/"))
        {
            relative = relative.substring(1);
        }
        if (!includeSubDirectories || relative.indexOf('/') < 0)
        {
            // Keeps only the last path segment.
            relative = relative.substring(relative.lastIndexOf('/') + 1);
        }
        if (excludeFileExtensions)
        {
            int slash = relative.lastIndexOf('/');
            int dot = relative.lastIndexOf('.');
            // The dot must come after the first character of the name, so ".hidden" stays whole,
            // "jan.csv" gives "jan" and "a.tar.gz" gives "a.tar".
            if (dot > slash + 1)
            {
                relative = relative.substring(0, dot);
            }
        }
        return relative.replace("/", pathSeparator);
    }
}
