/*
 * Manages a local output path. resolvePath resolves a directory-style path and makes sure it
 * exists on disk. deleteLocalFiles removes the written file, and in FilePerBatch mode it also
 * cleans up a per-batch folder of CSV files.
 */
package NorvaNo;

import java.io.File;

import rssbus.RSBException;

public class LocalFileHandler {
  private String path;
  private final String batchMode;
  private final Connection2 context;

  public LocalFileHandler(String path, String batchMode, Connection2 context) {
    this.path = path;
    this.batchMode = batchMode;
    this.context = context;
  }

  /**
   * Returns false without touching path when it names a file, meaning it has no trailing separator
   * and a non-empty base name. Otherwise it resolves against beforeCopy and returns true, even if
   * creating the file or the directories failed.
   */
  public boolean resolvePath(String beforeCopy) {
    if (!path.endsWith(File.separator) && StringUtil.baseName(path).length() > 0) {
      return false;
    }

    path = StringUtil.resolve(path, beforeCopy, false);

    if (StringUtil.isDirectory(path)) {
      if (!path.endsWith("/") && !path.endsWith("\\"))
        path = path + File.separator;
    }
    else {
      try {
        (new File(path)).createNewFile();
      }
      catch (Exception e) {
      }
    }

    try {
      StringUtil.makeDirs(path);
    }
    catch (RSBException e) {
    }

    return true;
  }

  public void deleteLocalFiles() throws RSBException {
    context.logEvent("diskio", "DeleteLocalFile");
    if (StringUtil.equalsIgnoreCase(batchMode, "FilePerBatch")) {
      try {
        String bname = StringUtil.fileName(path);
        String dir = StringUtil.joinPath(StringUtil.parentDirectory(path), bname);

        if (StringUtil.isDirectory(dir)) {
          boolean isFolderEmpty = true;
          // CSV entries are deleted, and any other name marks the folder as not empty.
          for (String name : StringUtil.listNames(dir, "*")) {
            if (name.endsWith(".csv"))
              StringUtil.deleteFile(StringUtil.joinPath(dir, name));
            else if (isFolderEmpty)
              isFolderEmpty = false;
          }

          if (isFolderEmpty) {
            // When only CSV names were seen, the folder is checked again for remaining files
            // before it is removed.
            isFolderEmpty = StringUtil.listFiles(dir, "*").length <= 0;
          }

          if (isFolderEmpty) {
            if (StringUtil.exists(dir))
              StringUtil.deleteDirectory(dir);
          }
        }
      }
      catch (Exception ex) {
      }
    }

    if (StringUtil.exists(path) && !StringUtil.isDirectory(path))
      StringUtil.deleteFile(path);
  }
}
