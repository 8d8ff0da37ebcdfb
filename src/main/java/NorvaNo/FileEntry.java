/*
 * Describes one entry of a file-system listing. It holds a path, name, size, modification time,
 * type and the driver it came from, plus a table of string properties. Every constructor delegates
 * to the seven-argument one, passing -1 for an unknown size or time and UNKNOWN when no
 * file/directory flag is given. When no name is given, the name is taken from the last path
 * segment, split with the separator chosen by whether the driver is local.
 */
package NorvaNo;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileEntry implements Cloneable{

  private String path;
  private final String name;
  private final long size;
  private EntryType type;
  private final long modified;
  private final DriverType fileSystem;
  private final boolean local;
  /**
   * Keys are lowercased when stored through setProperty; values are kept as Strings.
   */
  private final Hashtable properties = new Hashtable();

  public static enum EntryType {
    UNKNOWN, FILE, DIRECTORY
  }

  public FileEntry(DriverType fileSystem, String path) {
    this(fileSystem, path, null, EntryType.UNKNOWN, -1, -1, (Hashtable )null);
  }

  public FileEntry(DriverType fileSystem, String path, boolean isFile) {
    this(fileSystem, path, null, isFile ? EntryType.FILE : EntryType.DIRECTORY, -1, -1, (Hashtable )null);
  }

  public FileEntry(DriverType fileSystem, String path, Hashtable properties) {
    this(fileSystem, path, null, EntryType.UNKNOWN, -1, -1, properties);
  }

  public FileEntry(DriverType fileSystem, String path, String name, boolean isFile) {
    this(fileSystem, path, name, isFile ? EntryType.FILE : EntryType.DIRECTORY, -1, -1, (Hashtable )null);
  }

  public FileEntry(DriverType fileSystem, String path, String name, boolean isFile, long size) {
    this(fileSystem, path, name, isFile ? EntryType.FILE : EntryType.DIRECTORY, size, -1, (Hashtable )null);
  }

  public FileEntry(
      DriverType fileSystem,
      String path,
      String name,
      boolean isFile,
      long size,
      long modified) {

    this(fileSystem, path, name, isFile ? EntryType.FILE : EntryType.DIRECTORY, size, modified, (Hashtable )null);
  }

  public FileEntry(
      DriverType fileSystem,
      String path,
      String name,
      EntryType type,
      long size,
      long modified,
      Hashtable properties) {

    this.fileSystem = fileSystem;
    this.path = path;
    // Identity comparison with DriverTypes.LOCAL. It must be set before getSeparator is called two
    // lines below, since the separator depends on it.
    this.local = fileSystem == DriverTypes.LOCAL;

    if (StringUtil.isNullOrEmpty(name)) {
      // The last piece of the split path becomes the name, e.g. c.txt for /a/b/c.txt with "/" as
      // separator; when the split yields nothing, the name is empty.
      String[] parts = StringUtil.splitPath(path, true, this.getSeparator(), true);

      this.name = parts.length == 0 ? "" : parts[parts.length - 1];
    } else {
      this.name = name;
    }

    this.type = type;
    this.size = size;
    this.modified = modified;

    // Copies through setProperty, so incoming keys are lowercased and values must be Strings or
    // the cast fails.
    if (properties != null) {
      Enumeration keys = StringUtil.keys(properties);

      while (keys.hasMoreElements()) {
        String key = (String )keys.nextElement();

        this.setProperty(key, (String )properties.get(key));
      }
    }
  }

  public String getName() {
    return this.name;
  }

  public String getPath() {
    return this.path;
  }

  public String getSeparator() {
    return this.local ? File.separator : "/";
  }

  public long getSize() {
    return this.size;
  }

  public long getModified() {
    return this.modified;
  }

  public void setProperty(String name, String val) {
    putProperty(name, val, true);
  }

  public void putProperty(String name, String val, boolean lowerCaseName) {
    this.properties.put(lowerCaseName ? StringUtil.toLowerCase(name) : name, val);
  }

  /**
   * The lookup key is lowercased, so it matches names stored by setProperty.
   */
  public String getProperty(String name) {
    return (String )this.properties.get(name.toLowerCase());
  }

  /**
   * Returns the live table, not a copy, so callers' changes affect this entry.
   */
  public Hashtable getProperties() {
    return this.properties;
  }

  public boolean isFile() {
    return this.type == EntryType.FILE;
  }

  public boolean isDirectory() {
    return this.type == EntryType.DIRECTORY;
  }

  public void setType(EntryType type) {
    this.type = type;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public DriverType getFileSystem() {
    return this.fileSystem;
  }

  /**
   * Field-wise copy: the clone shares the same properties Hashtable.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
     return super.clone();
  }

  /**
   * Entries are equal when path, name and type match; size, time, driver and properties are
   * ignored.
   */
  @Override
  public boolean equals(Object obj) {
    return (
           getPath().equals(((FileEntry )obj).getPath()) &&
           getName().equals(((FileEntry )obj).getName()) &&
           type == ((FileEntry )obj).type
       );
  }
}
