package NorvaNo;

import java.util.HashMap;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

class GoogleCloudStorageProtocol extends DriverType implements AuthorizingProtocol
{
  public static final GoogleCloudStorageProtocol INSTANCE = new GoogleCloudStorageProtocol();

  private GoogleCloudStorageProtocol()
  {
    super("google cloud storage", "gs://", false, false, true, false);
  }

  @Override
  public HashMap<String, String> parseUri(String fileLocation) throws RSBException
  {
    return CloudUriHelper.parseUri(fileLocation, getUriPrefix());
  }

  @Override
  public void configure(ConnectionBase connection, RSBContext context, RSBItem item) throws RSBException
  {
    // OAuth configuration is the only connection setup this protocol needs.
    OAuthConnectionConfigurer.configureOAuth(context, item, false);
  }

  @Override
  protected Result2 createStream(QueryExecutor2 context, ExecuteRequest request) throws RSBException
  {
    // Layers run from the inside out. The blob stream feeds a delegating stream, then a filtered
    // stream and a deduped stream, which take the executor context. An envelope stream wraps them
    // all, and the outermost layer is what callers read.
    GoogleCloudStorageStream blobStream = new GoogleCloudStorageStream(
      context,
      request);
    DelegatingStream delegatingStream = new DelegatingStream(
      blobStream);
    FilteredStream filteredStream = new FilteredStream(
      delegatingStream,
      context);
    DedupedStream dedupedStream = new DedupedStream(
      filteredStream,
      context,
      false);
    EnvelopeStream envelopeStream = new EnvelopeStream(
      dedupedStream);

    return envelopeStream;
  }

  @Override
  public ProtocolAuthorizer createAuthorizer(ConnectionBase connection, RSBItem item) throws RSBException
  {
    return new GoogleCloudAuthorizer();
  }

  /**
   * Runs the OAuth steps for Google Cloud Storage. Its constructor is private, so instances come
   * only from createAuthorizer.
   */
  static class GoogleCloudAuthorizer implements ProtocolAuthorizer
  {
    private GoogleCloudAuthorizer()
    {
    }

    @Override
    public void prepare(ConnectionBase connection, RSBContext context, RSBItem item) throws RSBException
    {
      // The same OAuth setup as configure runs first. The attributes are then normalized before
      // the defaults below are checked.
      GoogleCloudStorageProtocol.INSTANCE.configure(connection, context, item);

      OAuthAttributes.normalizeOAuthAttrs(item);

      // Each default is filled only when the attribute is empty, so values the caller supplied are
      // kept.
      if (StringUtil.isNullOrEmpty(item.getAttr("authmode")))
      {
        item.setAttr("authmode", "WEB");
      }

      if (StringUtil.isNullOrEmpty(item.getAttr("scope")))
      {
        item.setAttr("scope", "https://www.googleapis.com/auth/devstorage.full_control");
      }

      // request offline access by default
      if (StringUtil.isNullOrEmpty(item.getAttr("access_type")))
      {
        item.setAttr("access_type", "OFFLINE");
      }
    }

    @Override
    public void beginAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException
    {
      // The first step runs the operation that produces the authorization URL through the context.
      // Results go to the callback.
      GetAuthUrlOperation operation = new GetAuthUrlOperation();
      context.call(operation, item, callback);
    }

    @Override
    public void completeAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException
    {
      AuthorizationOperation operation = new AuthorizationOperation();
      context.call(operation, item, callback);
    }

    @Override
    public void refreshAuthorization(ConnectionBase connection, RSBContext context, RSBItem item, RSBCallback callback) throws RSBException
    {
      // A refresh runs the same authorization operation as completeAuthorization.
      this.completeAuthorization(connection, context, item, callback);
    }
  }
}
