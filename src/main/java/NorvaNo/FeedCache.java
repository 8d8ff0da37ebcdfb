/*
 * Caches a script's output in a file or under a key. The constructor reads and validates the cache
 * element's attributes once. execute then runs for each request: it either replays a usable cache
 * file or tees the live output into a cache writer. finish closes that writer. cacheHit,
 * cacheFile, cacheKey and cacheWriter are set in execute and read by writeCachedVector, isCacheHit
 * and finish, so those calls belong after execute for the same request.
 */
package NorvaNo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import rssbus.RSBException;
import rssbus.RSBFileService;

public class FeedCache implements Directive {
  /**
   * Element names this directive accepts; the one that resolves becomes cacheId and is passed with
   * the exceptions thrown here.
   */
  static final ExistsOperators CACHE_TYPE = new ExistsOperators(
      "cache", "rsb:cache", "api:cache", "arc:cache");
  private String cacheId;

  private CacheTeeOutputStream cacheWriter;
  private String priority;
  /**
   * Cache lifetime in minutes; -1 means no duration attribute was given.
   */
  long durationMinutes;
  private ConditionValue fileExpr;
  private ConditionValue dependencyExpr;
  private ConditionValue recurseDepExpr;
  private ConditionValue keyExpr;
  private ConditionValue updateExpr;
  private String cacheFile;
  private String tableName;
  private String cacheKey;
  /**
   * True means cached content is handled as item tables rather than raw bytes; execute clears it
   * for .rst or .aspx requests that have an output stream and never sets it back.
   */
  public boolean useVector;
  private ConditionNode context;
  /**
   * Set when the current request was answered from the cache; reset at the start of each execute.
   */
  private boolean cacheHit;
  private int formatType;
  private String requestPath;

  public FeedCache(ConditionNode ctxt) throws ConditionException {
    cacheId = null;
    cacheWriter = null;
    priority = "default";
    durationMinutes = -1L;
    fileExpr = null;
    dependencyExpr = null;
    recurseDepExpr = null;
    keyExpr = null;
    updateExpr = null;
    cacheFile = null;
    tableName = null;
    cacheKey = null;
    useVector = true;
    cacheHit = false;
    formatType = 0;
    requestPath = null;
    context = ctxt;
    cacheId = CACHE_TYPE.resolveName(context);
    requestPath = context.script.path;
    // The parent must pass ParentValidator and be one of the script tags, or construction fails.
    ParentValidator.validate(context.getParent());
    if (!OperationCall.SCRIPT_TAGS.contains(context.getParent().getName()))
      throw new ConditionException (cacheId,
          "Only results of a script can be cached, " + cacheId + " cannot be a child of " + context.getParent().getName() + ".", context);
    String strValue = null;
    String strAttribute = null;
    int nParser = 0;
    Enumeration attribs = context.attributes.elements();
    while (attribs.hasMoreElements()) {
      XmlAttribute attr = (XmlAttribute) attribs.nextElement();
      strAttribute = attr.getName();
      strValue = attr.getValue();
      if (strAttribute.equals("duration")) {
        try {
          // Must parse as an int count of minutes; a value such as "10m" is rejected with an
          // explanatory message.
          durationMinutes = Integer.parseInt(strValue);
        } catch (Exception e) {
          throw new ConditionException (cacheId,
              "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '"
                  + strValue + "' does not represent minutes.", context);
        }
      } else if (strAttribute.equals("file"))
        fileExpr = new ConditionValue(strValue, context);
      else if (strAttribute.equals("key"))
        keyExpr = new ConditionValue(strValue, context);
      else if (strAttribute.equals("update"))
        updateExpr = new ConditionValue(strValue, context);
      else if (strAttribute.equals("priority")) {
        strValue = strValue.toLowerCase();
        if (!strValue.equals("low")
            && !strValue.equals("belownormal")
            && !strValue.equals("normal")
            && !strValue.equals("abovenormal")
            && !strValue.equals("high")
            && !strValue.equals("notremoveable"))
          throw new ConditionException (cacheId,
              "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", context);
        priority = strValue;
        // Even a valid priority is rejected with an unsupported message, so a constructed instance
        // keeps priority at "default".
        throw new ConditionException (cacheId,
            "The Java version of the RSSBus engine does not support cache priority.", context);
      } else if (strAttribute.equals("dependency"))
        dependencyExpr = new ConditionValue(strValue, context);
      else if (strAttribute.startsWith("recursedep")) {
        // Any attribute whose name starts with recursedep is accepted here, for example
        // "recursedep2".
        recurseDepExpr = new ConditionValue(strValue, context);
      } else if (strAttribute.equals("format")) {
        if (strValue.toLowerCase().equals("rss"))
          formatType = 0;
        else
          throw new ConditionException (cacheId,
              "Format must be one of the following: Rss.", context);
      } else if (strAttribute.equals("table"))
        tableName = strValue;
      else
        throw new ConditionException (cacheId,
            "Unknown attribute " + strAttribute + ".", context);
      nParser++;
    }
    // A file cache needs a duration or a dependency to judge freshness, while a key cache needs
    // neither; together with the next check this makes fileExpr non-null whenever keyExpr is null.
    if (durationMinutes == -1L
        && dependencyExpr == null
        && fileExpr != null)
      throw new ConditionException (getCacheId(),
          "The 'duration' (in minutes) or dependency must be specified to use the file cache.", context);
    if (fileExpr == null && keyExpr == null)
      throw new ConditionException (getCacheId(),
          "Either a file or a key must be specified to cache contents.", context);
  }

  /**
   * Saves the item tables to the cache file after a miss; does nothing on a hit or for a key-only
   * cache, and write failures are silently ignored.
   */
  public void writeCachedVector(ContextBuilder builder, Vector tables) {
    if (cacheHit)
      return;
    if (cacheFile != null || cacheKey != null)
      try {
        if (cacheFile != null)
          CacheUtil.writeTables(builder, tables, cacheFile);
      } catch (Exception e) {
        return;
      }
  }

  private void writeCacheOutput(ContextBuilder builder)
      throws RSBException {
    Object cacheResults = null;
    if (cacheResults != null) {
      if (useVector)
        try {
          Vector cacheTables = (Vector) cacheResults;
          if (cacheTables.size() > 0) {
            AttributeMap masterTable = (AttributeMap) cacheTables
                .elementAt(0);
            builder.getCurrentItem().copyFrom(masterTable, false);
            for (int i = 1; i < cacheTables.size(); i++) {
              builder.writeItem(AttributeMap.copyOf(
                  (AttributeMap) cacheTables.elementAt(i), false));
            }

            cacheHit = true;
          }
        } catch (Exception e) {
          return;
        }
      else
        try {
          byte data[] = (byte[]) (byte[]) cacheResults;
          builder.getOutputStream().write(data);
          cacheHit = true;
        } catch (Exception e) {
          return;
        }
    } else {
      // Only raw output is captured under a key; in vector mode nothing is captured here.
      if (useVector) {
        return;
      }
      try {
        String strDep = null;
        if (dependencyExpr != null)
          strDep = dependencyExpr.evaluate(builder);
        boolean recursedep = false;
        if (recurseDepExpr != null)
          recursedep = StringUtil.toBoolean(recurseDepExpr
              .evaluate(builder), false);
        // The tee still passes output to the original stream while also feeding a writer keyed by
        // cacheKey with the duration, priority and dependency settings.
        CacheFileWriter cacheFileWriter = new CacheFileWriter(
            cacheKey, (int) durationMinutes, priority, strDep, recursedep);
        CacheTeeOutputStream cos = new CacheTeeOutputStream(
            builder.getOutputStream(), cacheFileWriter, builder);
        cacheWriter = cos;
        builder.setOutputStream(cos);
      } catch (Exception e) {
        builder.log.error(
            "Could not open the cache file " + cacheFile + ".", e);
      }
    }
  }

  @Override
  public void execute(ContextBuilder builder)
      throws RSBException {
    cacheHit = false;
    // A script path ending in .rst or .aspx that already has an output stream switches the cache
    // to raw byte mode.
    if (requestPath != null
        && (requestPath.endsWith(".rst") || requestPath.endsWith(".aspx"))
        && builder.getOutputStream() != null)
      useVector = false;
    // A key cache skips all file freshness checks and only sets up key-based capture.
    if (keyExpr != null) {
      cacheKey = FormatterNames.getKeyPrefix() + "_" + keyExpr.evaluate(
          builder);
      writeCacheOutput(builder);
      return;
    }
    // fileExpr is non-null here because the constructor demands a file or a key, and the key case
    // has already returned.
    String strFile = fileExpr.evaluate(builder);
    cacheFile = FormatterNames.resolvePath(builder, strFile);

    RSBFileService cachefs = (RSBFileService) builder.getService("file.service");
    // One-element array so that isCacheExpired can hand back the cache file's modification time.
    long timestamp[] = new long[1];
    // A true result means the cache file is still usable, so its content is copied out and execute
    // returns without opening a cache writer.
    if (isCacheExpired(builder, timestamp, cachefs)) {
      if (touchCache(builder, strFile, timestamp[0])) {
        if (useVector)
          copyFileToCacheStream(builder, cachefs);
        else
          copyFileToOutput(builder, cachefs);
      } else {
        cacheHit = true;
      }
      return;
    }
    // On a miss in raw byte mode, output is teed into a writer for cacheFile; in vector mode the
    // tables are saved by writeCachedVector instead.
    if (!useVector) {
      try {
        CacheFileWriter cacheWriter = new CacheFileWriter(cacheFile,
            builder);
        CacheTeeOutputStream cacheOutStream = new CacheTeeOutputStream(builder
            .getOutputStream(), cacheWriter, builder);
        this.cacheWriter = cacheOutStream;
        builder.setOutputStream(cacheOutStream);
      } catch (Exception e) {
        builder.log.error(
            "Could not open the cache file " + cacheFile
                + ".", e);
      }
    }
  }

  /**
   * Returns true only when the cache file can be reused: no forced update, a readable timestamp,
   * newer than the script, and then either no changed dependency or, without dependencies, an age
   * within the duration.
   */
  private boolean isCacheExpired(ContextBuilder builder,
      long timestamp[], RSBFileService cachefs)
      throws RSBException {
    // An update expression that evaluates to true, in any case, forces a refresh.
    if (updateExpr != null
        && updateExpr.evaluate(builder)
        .equalsIgnoreCase("true"))
      return false;
    try {
      // A cache file that is missing or whose time cannot be read counts as not reusable.
      timestamp[0] = cachefs.getLastModified(cacheFile);
    } catch (Exception e) {
      return false;
    }
    // a script newer than the cached file makes the cache stale
    if ((new File(requestPath)).lastModified() >= timestamp[0])
      return false;
    if (dependencyExpr != null) {
      String depList = dependencyExpr.evaluate(builder);
      // An expression that yields an empty list is an error rather than meaning no dependencies.
      if (StringUtil.isNullOrEmpty(depList))
        throw new RSBException (getCacheId(),
            "The dependency list should not be empty.");
      boolean recursedep = false;
      if (recurseDepExpr != null)
        recursedep = StringUtil.toBoolean(recurseDepExpr
            .evaluate(builder), false);
      return !hasModifiedDependency(timestamp[0], depList,
          recursedep, cachefs);
    }
    // A timestamp in the future is refused. For duration 10 the limit is 600000 ms, so a file
    // written 4 minutes (240000 ms) ago is reused and one written 12 minutes ago is not.
    return timestamp[0] <= System.currentTimeMillis()
        && (System.currentTimeMillis() - timestamp[0]) < (durationMinutes * 60L * 1000L);
  }

  /**
   * Checks the comma-separated dependencies in order and stops at the first one newer than the
   * cache timestamp; any failure during a check is reported with that dependency's name.
   */
  private boolean hasModifiedDependency(long timestamp, String depList,
      boolean recurseDep, RSBFileService fs)
      throws RSBException {
    Vector depValues = FormatterNames.split(depList, ",");
    for (int i = 0; i < depValues.size(); i++) {
      String depName = (String) depValues.elementAt(i);
      try {
        if (fs instanceof ExtendedFileService) {
          ExtendedFileService fs2 = (ExtendedFileService) fs;
          if (hasModifiedDependencyInDir(timestamp, depName,
              recurseDep, fs2))
            return true;
        } else {
          // Recursive dependency checks require the ExtendedFileService type, which can list directories.
          if (recurseDep)
            throw new RSBException (
                getCacheId(),
                "File service does not support Recurse Dependency mode. "
                    + fs.toString());
          if (fs.getLastModified(depName) > timestamp)
            return true;
        }
      } catch (Exception e) {
        throw new RSBException (getCacheId(),
            "Could not check the last modified time for the dependency: "
                + depName + ". The error was "
                + ExceptionFormatter.format(e));
      }
    }

    return false;
  }

  /**
   * A path counts as modified if it is newer than timestamp, or if it is a directory holding a
   * newer file directly inside it; subdirectories are descended only when recurseDep is true, and
   * without it their entries are not examined at all.
   */
  private boolean hasModifiedDependencyInDir(long timestamp,
      String depName, boolean recurseDep, ExtendedFileService fs)
      throws IOException, RSBException {
    if (fs.getLastModified(depName) > timestamp)
      return true;
    if (StringUtil.equalsIgnoreCase(fs.getFileType(depName, ""), "dir")) {
      FileEntry files[] = fs.list(depName, "*", "");
      for (int i = 0; files != null && i < files.length; i++) {
        String fileName = files[i].getPath();
        if (StringUtil.equalsIgnoreCase(fs.getFileType(fileName, ""), "dir")) {
          if (recurseDep
              && hasModifiedDependencyInDir(timestamp,
              fileName, recurseDep, fs))
            return true;
        } else if (fs.getLastModified(fileName) > timestamp)
          return true;
      }

    }
    return false;
  }

  /**
   * Streams the cache file to the output in 200 KB chunks. cacheHit is set only after the whole
   * file is copied, and any error leaves it false without being reported.
   */
  private void copyFileToOutput(ContextBuilder builder,
      RSBFileService cachefs) {
    InputStream in = null;
    try {
      byte buffer[] = new byte[204800];
      in = cachefs.open(cacheFile, "r", false);
      int len = 0;
      while ((len = in.read(buffer)) != -1)
        builder.getOutputStream().write(buffer, 0, len);
      cacheHit = true;
      return;
    } catch (Exception e) {
      return;
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (Exception e) {
        }
    }
  }

  /**
   * Same as copyFileToOutput, except that each chunk is decoded to text and written through an
   * EncodedWriter on the builder.
   */
  private void copyFileToCacheStream(ContextBuilder builder,
      RSBFileService cachefs) {
    InputStream in = null;
    EncodedWriter stream = new EncodedWriter(builder);
    try {
      byte buffer[] = new byte[204800];
      in = cachefs.open(cacheFile, "r", false);
      int len = 0;
      while ((len = in.read(buffer)) != -1)
        stream.write(ConsoleEncoder.decode(buffer, 0, len));
      cacheHit = true;
      return;
    } catch (Exception e) {
      return;
    } finally {
      if (in != null)
        try {
          in.close();
        } catch (Exception e) {
        }
    }
  }

  /**
   * Always returns true; the cache file is touched only when a configuration environment exists.
   */
  private boolean touchCache(ContextBuilder builder, String strFile,
      long timestamp) {
    boolean valid = true;
    if (ConfigProvider.getEnvironment() != null) {
      FormatterNames.touch(builder, strFile);
    }
    return valid;
  }

  public boolean isCacheHit() {
    return cacheHit;
  }

  /**
   * The cache writer is closed only when the request ended without an exception; a failure to
   * close is logged, not rethrown.
   */
  public void finish(ContextBuilder state, Exception e) {
    try {
      if (cacheWriter != null && e == null)
        cacheWriter.closeCache();
    } catch (Exception ex) {
      state.log.error(
          "Could not write to the cache.", ex);
    }
  }

  public String getCacheId() {
    return cacheId;
  }

  /**
   * Replaces the script path used for the .rst/.aspx check and for the script-newer-than-cache
   * test.
   */
  public void setRequestPath(String RequestPath) {
    requestPath = RequestPath;
  }
}
