package NorvaNo;

/**
 * A resolved script path: the folder that paths in the script resolve against, and the full
 * path of the script.
 */
public class PathPair
{
  /** The folder of the script. */
  public final String context;
  /** The full path of the script. */
  public final String path;

  /**
   * Both values are stored as given, with no resolving or null check.
   */
  public PathPair(String context, String path)
  {
    this.context = context;
    this.path = path;
  }
}
