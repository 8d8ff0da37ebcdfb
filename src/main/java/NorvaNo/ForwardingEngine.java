/*
 * Owns an HttpEngine that reports back to this object, and relays each engine callback to an
 * optional listener. When no listener is set, events are dropped. resolve passes a URL to the
 * engine's process call and rethrows any ZlibFormatException unchecked as RestRuntimeException.
 */
package NorvaNo;

public class ForwardingEngine implements EngineEvents {
  
  private HttpEngine engine = null;
  private EngineListener delegate = null;
  
  public ForwardingEngine() {
    this(null);
  }
  
  public ForwardingEngine(EngineListener delegate) {
    this(delegate, null);
  }
  
  public ForwardingEngine(EngineListener delegate, Object owner) {
    this.delegate = delegate;
    try {
      // The engine's owner defaults to this object when none is given.
      engine = new HttpEngine(this, owner == null ? this : owner);
      // The initializing flag stays set while the engine is disabled and given an empty host and
      // path, and is cleared afterwards. A ZlibFormatException during these steps is swallowed.
      engine.initializing = true;
      engine.setEnabled(false);
      ((EngineBase) engine).setHost("");
      engine.setPath("");
    } catch (ZlibFormatException ex) {
      //Ignore it
    }
    engine.initializing = false;
  }
  
  public String resolve(String url) {
    try {
      return engine.process(url);
    } catch (ZlibFormatException ex) {
      throw new RestRuntimeException(ex);
    }
  }

  @Override
  public void onStatus(int code, boolean[] pCancel) {
    if (delegate != null) {
      // The listener receives the same pCancel array, so anything it stores there is visible to
      // the caller that passed it in.
      delegate.onStatus(code, pCancel);
    }
  }

  @Override
  public void onComplete(int code) {
    if (delegate != null) {
      delegate.onComplete(code);
    }
  }
  
  @Override
  public void onTrace(String sDirection, int protocol, int nLen, String message, boolean[] pCancel) {
    if (delegate != null) {
      delegate.onTrace(sDirection, protocol, nLen, message, pCancel);
    }
  }

  @Override
  public void onServerCertificate(String[] SSLCert, boolean[] pCancel) {
    if (delegate != null) {
      delegate.onServerCertificate(SSLCert, pCancel);
    }
  }
  
  @Override
  public void onTransfer(byte[] httpHeader, String bytes, long uploadProgress, int downloadProgress) {
    if (delegate != null) {
      delegate.onTransfer(httpHeader, bytes, uploadProgress, downloadProgress);
    }
  }
}
