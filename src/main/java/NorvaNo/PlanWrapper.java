/*
 * Maps each script path to a java.io.File and carries out the file service calls on the local disk
 * with java.io and java.nio.file. Every operation first passes its path through getPath, which
 * turns a file: URI into a plain path and hands any other path to FormatterNames.mapPath with the
 * held context. That way URIs and script-relative paths reach the same files, and list walks
 * folders through collect, which builds one FileEntry per matching name.
 */
package NorvaNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import rssbus.RSBException;

/**
 * The file service of the local file system. Paths are file system paths, relative ones taken
 * from the running script (FormatterNames.mapPath), or file: URIs.
 */
public class PlanWrapper implements ExtendedFileService
{
  private final ContextBuilder context;

  public PlanWrapper(ContextBuilder context)
  {
    this.context = context;
  }

  @Override
  public String getPath(String path) throws IOException, RSBException
  {
    // A null path is rejected here, before any branch, so every operation reports it the same way.
    if (path == null) throw new RSBException("file_service", "The path must be specified.");
    if (path.regionMatches(true, 0, "file:", 0, 5))
    {
      try
      {
        // Backslashes become slashes first so a Windows-style URI can parse; new File(URI) accepts
        // only an absolute, hierarchical file URI with no authority, query or fragment.
        return new File(URI.create(path.replace('\\', '/'))).getPath();
      }
      catch (IllegalArgumentException e)
      {
        return path.substring(path.startsWith("file://") ? 7 : 5);
      }
    }
    return FormatterNames.mapPath(context, path);
  }

  @Override
  public InputStream open(String path, String mode, boolean flag) throws IOException, RSBException
  {
    return new FileInputStream(getPath(path));
  }

  /** Mode "w"; "+" appends, "f" makes missing folders. The flag empties the file first. */
  @Override
  public OutputStream openWrite(String path, String mode, boolean flag) throws IOException, RSBException
  {
    File f = new File(getPath(path));
    String m = mode == null ? "w" : mode;
    // A bare name such as out.txt has no parent, so no folders are made for it.
    if (m.indexOf('f') >= 0 && f.getParentFile() != null) f.getParentFile().mkdirs();
    // The flag wins over '+': mode w+ with the flag set still truncates the file.
    boolean append = m.indexOf('+') >= 0 && !flag;
    return new FileOutputStream(f, append);
  }

  @Override
  public void move(String from, String to) throws IOException, RSBException
  {
    Files.move(new File(getPath(from)).toPath(), new File(getPath(to)).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  public void copy(String from, String to) throws IOException, RSBException
  {
    Files.copy(new File(getPath(from)).toPath(), new File(getPath(to)).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @Override
  public void delete(String path) throws IOException, RSBException
  {
    Files.deleteIfExists(new File(getPath(path)).toPath());
  }

  @Override
  public void createDir(String path) throws IOException, RSBException
  {
    Files.createDirectories(new File(getPath(path)).toPath());
  }

  @Override
  public String getFileName(String path) throws IOException, RSBException
  {
    return new File(getPath(path)).getName();
  }

  @Override
  public long getLastModified(String path) throws IOException, RSBException
  {
    return new File(getPath(path)).lastModified();
  }

  @Override
  public boolean exists(String path, String schemePath) throws IOException, RSBException
  {
    return new File(getPath(path)).exists();
  }

  @Override
  public String resolvePath(String path, String schemePath) throws IOException, RSBException
  {
    return new File(getPath(path)).getAbsolutePath();
  }

  @Override
  public FileEntry[] list(String path, String filter, String recursive) throws IOException, RSBException
  {
    File dir = new File(getPath(path));
    if (!dir.isDirectory()) throw new RSBException("file_service", "The folder " + path + " does not exist.");
    List<FileEntry> entries = new ArrayList<FileEntry>();
    // Only the text true, in any case, turns on recursion; null or any other value lists one
    // level.
    collect(dir, filter, "true".equalsIgnoreCase(recursive), entries);
    return entries.toArray(new FileEntry[0]);
  }

  private static void collect(File dir, String filter, boolean recursive, List<FileEntry> entries)
  {
    File[] files = dir.listFiles();
    // listFiles gives null when the folder can't be read, which ends that branch quietly.
    if (files == null) return;
    for (File f : files)
    {
      if (FormatterNames.isEmpty(filter) || FormatterNames.matches(f.getName(), filter))
      {
        entries.add(new FileEntry(DriverTypes.LOCAL, f.getPath(), f.getName(), f.isFile(), f.isFile() ? f.length() : -1, f.lastModified()));
      }
      // Recursion into a folder does not depend on its own name matching the filter, and its
      // entry, when added, comes before its contents; folders get size -1.
      if (recursive && f.isDirectory()) collect(f, filter, true, entries);
    }
  }
}
