package NorvaNo;

import java.io.File;

/**
 * Places a file name in a folder.
 */
public class FileNamer
{
  /**
   * The name inside the folder; an empty folder leaves the name as it is.
   */
  public static String resolve(String folder, String name) {
    // A null or empty folder gives the name back unchanged.
    if (folder == null || folder.length() == 0) return name;
    // Folder "out" and name "a.csv" give "out/a.csv" on Unix.
    return new File(folder, name).getPath();
  }
}
