package rssbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file service of a context (<code>getService("file.service")</code>): reads and writes the
 * files that operations and the feed cache name by path.
 */
public interface RSBFileService {

  /**
   * Opens the file for reading. The mode is "r"; the flag is passed on to the store that holds
   * the file.
   */
  InputStream open(String path, String mode, boolean flag) throws IOException, RSBException;

  /**
   * Opens the file for writing. The mode starts with "w"; "+" appends to the file and "f" creates
   * missing folders. The flag asks the store to truncate the file first.
   */
  OutputStream openWrite(String path, String mode, boolean flag) throws IOException, RSBException;

  /** Moves (renames) a file. */
  void move(String from, String to) throws IOException, RSBException;

  /** Deletes a file. */
  void delete(String path) throws IOException, RSBException;

  /** Creates a folder and its missing parents. */
  void createDir(String path) throws IOException, RSBException;

  /** Returns the name part of the path. */
  String getFileName(String path) throws IOException, RSBException;

  /** Returns the time of the last change in milliseconds since the epoch, 0 when missing. */
  long getLastModified(String path) throws IOException, RSBException;
}
