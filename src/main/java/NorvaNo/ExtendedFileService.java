package NorvaNo;

import java.io.IOException;

import rssbus.RSBException;
import rssbus.RSBFileService;

/**
 * A file service that also copies, lists and resolves files.
 */
public interface ExtendedFileService extends RSBFileService
{
  /**
   * Copies the file at the first path to the second.
   */
  void copy(String from, String to) throws IOException, RSBException;

  /**
   * The files and folders in the folder whose names match the filter ("*" and "?" wildcards; all
   * when empty); recursive ("true") descends into sub folders.
   */
  FileEntry[] list(String path, String filter, String recursive) throws IOException, RSBException;

  /** Whether the file or folder exists; the second path is the form the caller gave. */
  boolean exists(String path, String schemePath) throws IOException, RSBException;

  /** The full path the path stands for; the second path is the form the caller gave. */
  String resolvePath(String path, String schemePath) throws IOException, RSBException;

  /** The path of the file system the path stands for. */
  String getPath(String path) throws IOException, RSBException;

  /** "dir" when the path stands for a folder, else "file"; the second path is the form the caller gave. */
  default String getFileType(String path, String schemePath) throws IOException, RSBException
  {
    // The default asks the local file system at the mapped path; a path that does not exist counts
    // as "file".
    return new java.io.File(getPath(path)).isDirectory() ? "dir" : "file";
  }
}
