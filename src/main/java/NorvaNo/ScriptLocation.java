package NorvaNo;

/**
 * Where a script was found (ScriptSession.findFile): its file name, folder, and either the path of
 * the file or its text.
 */
public class ScriptLocation
{
  /** The file name, for example "people.rsd". */
  public String name;
  /** The folder the name resolves in; null for an embedded script. */
  public String directory;
  /** The path of the file to read, when the text is not given. */
  public String path;
  /** The text of the script, when it is given (built-in, embedded or provided scripts). */
  public String content;
  /** Where it was found: 1 the file system (or file provider), 2 built in, 4 embedded. */
  public int scriptType;
  /** The raw attributes of the script's info element, when known. */
  public String attributes;
}
