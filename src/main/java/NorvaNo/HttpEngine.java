package NorvaNo;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Resolves URLs for a {@link ForwardingEngine}: an absolute URL stays as it is (normalised), and
 * a relative one is resolved against http://host/path of the engine's host ({@link #setHost})
 * and base path ({@link #setPath}); with no host, a relative URL is refused. While the engine is
 * enabled its host and path cannot change, except while {@link #initializing} is raised.
 */
public class HttpEngine extends EngineBase {
  /** Raised while the defaults are applied. */
  public boolean initializing;

  private final EngineEvents events;
  private final Object owner;
  private boolean enabled;
  private String path = "";

  public HttpEngine(EngineEvents events, Object owner) {
    this.events = events;
    this.owner = owner;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void setHost(String host) throws ZlibFormatException {
    checkChangeable("Host");
    super.setHost(host);
  }

  /** The base path relative URLs are resolved against (a leading '/' is added). */
  public void setPath(String path) throws ZlibFormatException {
    checkChangeable("Path");
    String p = path == null ? "" : path.trim();
    this.path = p.isEmpty() || p.startsWith("/") ? p : "/" + p;
  }

  private void checkChangeable(String name) throws ZlibFormatException {
    if (enabled && !initializing) {
      throw new ZlibFormatException(101, "Cannot change " + name + " while the engine is enabled.");
    }
  }

  /** The URL resolved as described above; then onComplete(0) is reported. */
  public String process(String url) throws ZlibFormatException {
    if (url == null || url.trim().isEmpty()) {
      throw new ZlibFormatException(102, "No URL given.");
    }
    String resolved;
    try {
      URI uri = new URI(url.trim());
      if (uri.isAbsolute()) {
        resolved = uri.normalize().toString();
      } else {
        if (getHost().isEmpty()) {
          throw new ZlibFormatException(102, "Cannot resolve the relative URL " + url + " without a host.");
        }
        String base = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        resolved = new URI("http://" + getHost() + (base.isEmpty() ? "/" : base)).resolve(uri).normalize().toString();
      }
    } catch (URISyntaxException e) {
      throw new ZlibFormatException(102, "Invalid URL: " + url + ".");
    }
    if (events != null) {
      events.onComplete(0);
    }
    return resolved;
  }
}
