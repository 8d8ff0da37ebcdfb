/*
 * Runs the base discovery in metadata-only mode, first passing it a separate MetadataDiscoveryURI
 * when the input item names one. exec returns early when no uri is configured but .rsd schema
 * files exist in the connection location, and throws when neither is available. For file
 * connections in the list-or-read or list-and-read test behaviours, wildcards are stripped from
 * the applied URI, and discovery of a wildcard URI is redirected to the directory before the
 * pattern. The metadata pass and the initial discovery each build a fresh item copied from the
 * operation's input, with connection defaults applied and repeatelement set to "$".
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Discovery operation that also discovers metadata from an optional MetadataDiscoveryURI.
 */
public class MetadataDiscoveryOperation extends DiscoveryOperationBase {

  @Override
  public void exec(RSBContext context) throws RSBException {
    // When no uri is configured, local .rsd schemas satisfy the request and discovery is skipped;
    // hasLocalSchemas throws if there are none.
    if (hasLocalSchemas(context))
      return;

    super.exec(context);
  }

  @Override
  protected boolean isMetadataOnly(ConnectionConfig currConfig) throws RSBException {
    // Makes the base discovery collect metadata only.
    return true;
  }

  @Override
  protected boolean isDataRequired(ConnectionConfig currConfig) throws RSBException {
    // No row data is needed for this operation.
    return false;
  }


  @Override
  protected void applyUri(ConnectionConfig currConfig, String uri) throws RSBException{
    ConnectionKind type = ConnectionKind.parse(currConfig.get("ConnectionType"));
    // Wildcards are removed only for remote or local file connections whose
    // TestConnectionBehavior, which defaults to LIST_OR_READ_FILES, is LIST_OR_READ_FILES or
    // LIST_AND_READ_FILES.
    if (type == ConnectionKind.REMOTE_FILES || type == ConnectionKind.LOCAL_FILES){
      String testConnectionBehaviour = StringUtil.normalize(StringUtil.orDefault(currConfig.get("TestConnectionBehavior"), "LIST_OR_READ_FILES"));
      if ("LIST_OR_READ_FILES".equals(testConnectionBehaviour)
        || "LIST_AND_READ_FILES".equals(testConnectionBehaviour))
        uri = StringUtil.replace(uri, "*", "");
    }
    super.applyUri(currConfig, uri);
  }

  @Override
  protected DiscoveryOperationResult discoverUri(String uri) throws RSBException {
    int patternIndex = uri.indexOf("*");
    
    if (patternIndex >= 0){
      String testConnectionBehaviour = StringUtil.normalize(StringUtil.orDefault(config.get("TestConnectionBehavior"), "LIST_OR_READ_FILES"));
      if ("LIST_OR_READ_FILES".equals(testConnectionBehaviour)
          || "LIST_AND_READ_FILES".equals(testConnectionBehaviour))
      {
        ConnectionKind type = ConnectionKind.parse(config.get("ConnectionType"));
        if (type == ConnectionKind.REMOTE_FILES || type == ConnectionKind.LOCAL_FILES){
          // Discover the directory that contains the wildcard pattern.
          String dir = uri.substring(0, patternIndex);
          int directoryIndex = Math.max(dir.lastIndexOf('/'), dir.lastIndexOf('\\'));
          if (directoryIndex >= 0)
            dir = dir.substring(0, directoryIndex);
          return super.discoverUri(dir);
        }
      }
    }
    return super.discoverUri(uri);
  }

  @Override
  protected void discoverSchemas() throws RSBException {
    // Metadata from the MetadataDiscoveryURI is gathered before the base schema discovery runs.
    runMetadataDiscovery();
    super.discoverSchemas();
  }

  @Override
  protected void discoverMetadata() throws RSBException {
    runMetadataDiscovery();
    // After the optional metadata pass, a second call discovers from the item's own attributes.
    runInitialDiscovery();
  }

  private void runInitialDiscovery() throws RSBException {
    RSBItem input = createDiscoveryItem();
    DiscoveryCallback callback = new DiscoveryCallback(); 
    operation.call(callback, input, null);
  }

  private void runMetadataDiscovery() throws RSBException {
    RSBItem input = createDiscoveryItem();
    // Without a metadatadiscoveryuri attribute this pass does nothing; otherwise that value
    // replaces uri on its own fresh item.
    String metadataDiscoveryUri = input.getAttr("metadatadiscoveryuri");
    if (!StringUtil.isNullOrEmpty(metadataDiscoveryUri)) {
      input.setAttr("uri", metadataDiscoveryUri);
      DiscoveryCallback callback = new DiscoveryCallback();
      try {
        operation.call(callback, input, null);
      } catch (RSBException e) { 
        // Failures are rewrapped with a message naming the MetadataDiscoveryURI, so they can be
        // told apart from errors in the main discovery.
        throw ExceptionHelper.wrapException(e, new ErrorDetail("Unable to parse content at specified MetadataDiscoveryURI"));
      }
    }
  }

  private RSBItem createDiscoveryItem() throws RSBException {
    // Each call gets a new item, so the uri override in runMetadataDiscovery does not leak into
    // the initial discovery.
    RSBItem input = operation.createItem();
    StringUtil.copyAttributes(operation.getInputItem(), input, false);
    ConnectionAttributeApplier.applyConnectionDefaults(operation, input);
    input.setAttr("repeatelement", "$");
    return input;
  }

  /*
   * Returns true when no URI is set and RSD schema files are available;
   * throws when neither is available.
   */
  private boolean hasLocalSchemas(RSBContext context) throws RSBException {
    // Only entries whose rsb:filename ends in .rsd count as schemas, and any listing failure is
    // turned into an RSBException.
    ConnectionConfig ccmctx = (ConnectionConfig) context.getObject("connection");
    if (StringUtil.isNullOrEmpty(ccmctx.get("uri"))) {
      ScriptSession session = new ScriptSession((HttpConnection) ccmctx, null);

      ArrayList resultItems = new ArrayList();
      try {
        for (RSBItem nugget : session.listItems(5))
          if (StringUtil.endsWith(nugget.getAttr("rsb:filename"), ".rsd", true))
            resultItems.add(nugget);
      } catch (Exception e) {
        throw ExceptionHelper.asRsbExceptionDefault((Throwable) e);
      }

      if (resultItems.size() == 0) {
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 
            "URI or DataSource must be set if schemas are not available in " + ccmctx.getLocation()));
      }
      return true;
    }
    return false;
  }
}
