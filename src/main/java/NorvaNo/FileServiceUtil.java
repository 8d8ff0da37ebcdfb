package NorvaNo;

import rssbus.RSBFileService;

/**
 * Gives the file service for plain file system paths of a context.
 */
final class FileServiceUtil
{
  private FileServiceUtil()
  {
  }

  /** The local file service of the context: paths relative to its running script. */
  static RSBFileService wrap(ContextBuilder context)
  {
    // A new wrapper on every call; nothing is kept per context.
    return new PlanWrapper(context);
  }
}
