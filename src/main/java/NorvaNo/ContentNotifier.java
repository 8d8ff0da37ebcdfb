package NorvaNo;

/**
 * Told about a MIME part before its body is stored: the file name chosen, its content type,
 * whether the headers gave no usable name, whether the name had to be cleaned, and whether the
 * file got a "-duplicate-N" name. Throwing stops the part from being stored.
 */
public interface ContentNotifier extends ContentSource
{
  /**
   * Called once per part, before its body is written. An exception here leaves that part unstored.
   */
  void onContent(String fileName, String contentType, boolean nameMissing, boolean nameModified,
      boolean nameNotGenerated) throws ZlibFormatException;
}
