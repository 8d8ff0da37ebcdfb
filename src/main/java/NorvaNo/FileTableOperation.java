/*
 * Emits table metadata rows for text-file sources. With file aggregation on, it pushes a single
 * view row named AggregatedFiles. Otherwise it emits one table for a streamed source, or lists the
 * files under the URI and emits a table per plain file. When that listing is empty and the URI
 * names a file, it emits one table for that file instead. Each table row is followed by a hidden
 * alias row when file extensions are kept, and storage errors end the operation silently.
 */
package NorvaNo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class FileTableOperation implements RSBOperation {

  /**
   * Set on each exec call and read by emitTableWithAttrs. It is true when extensions are kept in
   * table names.
   */
  private boolean emitCsvAlias;

  @Override
  public void exec(RSBContext context) throws RSBException {
    Connection2 connection = (Connection2) context.getObject("connection");

    TextSourceSettings settings = TextSourceSettings.parseItem(context, context.getInputItem(), connection.getObjectStore());

    if (settings.aggregateFiles) {
      if (!ConfigParser.canEmitView(context)) {
        return;
      }

      RSBItem item = context.getOutputItem();

      item.setAttr("BaseCatalogName", connection.getCatalog());
      item.setAttr("BaseSchemaName", connection.getSchema());
      item.setAttr("BaseTableName", "AggregatedFiles");
      item.setAttr("TableName", "AggregatedFiles");
      item.setAttr("TableType", "VIEW");
      item.setAttr("other:uri", settings.uri);

      context.pushItem();
    } else {
      if (!ConfigParser.canEmitTable(context)) {
        return;
      }

      TableNameBuilder nameBuilder =
          new TableNameBuilder(settings.pathSeparator, settings.excludeFileExtensions,
              settings.includeSubDirectories);

      RSBItem item = context.createItem();
      StringUtil.copyAttributes(context.getInputItem(), item, false);
      ItemHelper.configureItem(context, item, connection);

      String url = item.getAttr("URI");
      String driverKey = ItemHelper.getRoot(url);

      DriverType kind = UriParser.parse(url, connection);
      String tableName = context.getInput("TableName");
      emitCsvAlias = !settings.excludeFileExtensions;
      try {
        // Streamed sources are not listed and get one table with the fixed name streamedtable.
        if (kind.isStreamed()) {
          emitTable(context, url, "streamedtable", settings);
        } else {
          QueryExecutor2 qc = new QueryExecutor2(context, item);
          Result2 result = qc.execute();
          // The result is discarded.
          qc.getAttrOrDefault("IncludeFiles", settings.includeFiles);

          String multiQuery = qc.getCdataPath();

          // The listing uses the query's CData path as its base, and the result is closed once the
          // entries are collected.
          ArrayList<FileEntry> files =
              ItemHelper.listEntries(result, new FileEntry(qc.getDriverType(), multiQuery));
          result.close();

          if (files.size() == 0) {
            // An empty listing yields a table only when the URI names a file, so an empty
            // directory emits nothing.
            if (ItemHelper.getEntryKind(url, context, item) == FileEntry.EntryType.FILE) {
              String name =
                  StringUtil.valueOrDefault(tableName, connection.getSetting("TableName"));
              // The name comes from the TableName input, then the TableName connection setting,
              // then the base name of the URI.
              String table = !StringUtil.isEmpty(name) ? name : StringUtil.getBaseName(url);

              if (settings.excludeFileExtensions) {
                // If sanitizing fails, the unsanitized name is kept.
                try {
                  table = StringUtil.sanitizeName(table);
                } catch (Exception ignored) {
                }
              }

              emitTable(context, driverKey + multiQuery, table, settings);
            }
          } else {
            for (FileEntry entry : files) {
              boolean archive = isArchive(entry.getName());

              // Ignore directories and archive files
              if (entry.isFile() && !archive) {
                String entryUrl = entry.getPath();

                // Table names are built from the entry path and the CData path according to the
                // separator, extension and subdirectory settings.
                String derivedTableName = nameBuilder.buildName(entryUrl, multiQuery);
                // The entry's properties are added to the row as extra attributes.
                emitTableWithAttrs(context, driverKey + entryUrl, derivedTableName,
                    entry.getProperties(), settings);
              }
            }
          }
        }
      } catch (StorageException ignore) {

      }
    }
  }

  @Override
  public String info() {
    return null;
  }

  private void emitTable(RSBContext context, String path, String tableName,
      TextSourceSettings settings) throws RSBException {
    emitTableWithAttrs(context, path, tableName, null, settings);
  }

  private void emitTableWithAttrs(RSBContext context, String path, String tableName,
      Hashtable attrs, TextSourceSettings settings) throws RSBException {
    // The visible row comes first. The alias row carries the same path and attributes but is
    // flagged as hidden.
    emitTableRow(context, path, tableName, attrs, false);
    if (emitCsvAlias) {
      emitTableRow(context, path, toCsvName(tableName), attrs, true);
    }
  }

  private void emitTableRow(RSBContext context, String path, String tableName,
      Hashtable attrs, boolean isHidden)
  throws RSBException {
    context.setOutput("BaseTableName", tableName);
    context.setOutput("TableName", tableName);
    Connection2 connection = (Connection2) context.getObject("connection");
    context.setOutput("BaseSchemaName", connection.getSchema());
    context.setOutput("BaseCatalogName", connection.getCatalog());
    context.setOutput("TableType", "TABLE");
    String bool = StringUtil.fromBoolean(isHidden);
    context.setOutput("IsHidden", bool);
    context.setOutput("IsInsertable", "true");
    context.setOutput("IsUpdateable", "true");
    context.setOutput("IsDeletable", "true");

    if (attrs != null) {
      Enumeration en = StringUtil.keys(attrs);
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        // An extra attribute is written only when the output item has no value for that key yet,
        // so it cannot replace the standard attributes set above.
        if (StringUtil.isEmpty(context.getOutputItem().getAttr(key))) {
          context.setOutput(key, (String) attrs.get(key));
        }
      }
    }
    // The URI is set after the extra attributes, so a property named other:uri is replaced by the
    // path.
    context.setOutput("other:uri", path);

    context.pushItem();
  }

  private boolean isArchive(String fileName) {
    // Matching is case-sensitive, so a name ending in .ZIP is not treated as an archive.
    return fileName.endsWith(".tar.gz") || fileName.endsWith(".tar") || fileName.endsWith(".zip");
  }

  /**
   * Names without an extension gain .csv, and names with any extension lose it. For example,
   * report becomes report.csv and report.txt becomes report.
   */
  private String toCsvName(String tableName) {
    String ext = StringUtil.getExtension(tableName);
    if (ext.length() == 0) {
      return tableName + ".csv";
    } else {
      return stripExtension(tableName);
    }
  }

  private String stripExtension(String name) {
    String ext = StringUtil.getExtension(name);
    int extLength = ext.length();
    // A name whose extension spans the whole name is returned unchanged.
    if (extLength == 0 || extLength >= name.length()) {
      return name;
    } else {
      return name.substring(0, name.length() - extLength);
    }
  }
}
