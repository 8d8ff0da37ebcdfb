package NorvaNo;

/**
 * A source of script files that replaces the Location folder (for example a remote store).
 */
public interface FileSystemProvider
{
  /**
   * The text of the named file; when required is false a missing file gives null, otherwise it
   * throws.
   */
  String getContent(String name, boolean required) throws Exception;

  /** The names of the files. */
  String[] getNames() throws Exception;
}
