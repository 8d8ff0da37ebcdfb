package NorvaNo;

import rssbus.RSBException;

/**
 * A script ready to run: read from a file or text (FileScript), or found through another path
 * (ResolvedFile).
 */
public interface CompiledScript
{
  /** Runs the script against the context. */
  void execute(ContextBuilder context) throws RSBException;

  /** The script element at the top of the script. */
  OperationCall getOperation();

  /** The path the script was read from. */
  String getPath();
}
