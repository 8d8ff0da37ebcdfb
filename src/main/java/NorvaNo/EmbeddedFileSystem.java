package NorvaNo;

/**
 * Scripts embedded in the application that opened the connection, by file name.
 */
public interface EmbeddedFileSystem
{
  /** The text of the named script, or null when there is none. */
  String getContent(String name) throws Exception;

  /** The names of the embedded files. */
  String[] getNames() throws Exception;
}
