package NorvaNo;

import java.util.HashMap;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

class AzureFilesProtocol extends DriverType
{
  public static final AzureFilesProtocol INSTANCE = new AzureFilesProtocol();

  private AzureFilesProtocol()
  {
    super("azure files", "azurefile://", false, false, false, false);
  }

  @Override
  public HashMap<String, String> parseUri(String fileLocation) throws RSBException
  {
    // The generic PathNormalizer splits the URI into a map. The first segment of its absolute-path
    // entry is taken as the file share.
    HashMap<String, String> storageUrl = PathNormalizer.parseUri(this, fileLocation);

    String absolutePath = storageUrl.get("cdata_internal_absolute_path");
    String fileShare = ItemHelper.getFirstSegment(absolutePath, null);
    if (!StringUtil.isNullOrEmpty(fileShare))
    {
      return storageUrl;
    }

    // A missing or empty share ends parsing with an error, so no map without a share is ever
    // returned.
    throw ExceptionHelper.create("File share must be specified in URI.");
  }

  /**
   * Nothing needs to be set on the connection for this protocol, so the method body is empty.
   */
  @Override
  public void configure(ConnectionBase connection, RSBContext context, RSBItem item) throws RSBException
  {
  }

  @Override
  protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException
  {
    AzureFileStream fileStream = new AzureFileStream(
      context,
      request
    );
    // The raw file stream is wrapped in a ConfiguredStream bound to the same executor context.
    return new ConfiguredStream(fileStream, context);
  }
}
