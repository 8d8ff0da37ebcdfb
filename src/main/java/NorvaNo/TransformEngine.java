package NorvaNo;

/**
 * The text transform behind a {@link CallbackForwarder}: {@link #process(String)} gives the text
 * with every occurrence of the Source text replaced by the Target text (with no Source the text
 * stays as it is), and reports the result's length through onIndex. Provider names who asked for
 * the transform. While active, the settings cannot change, except while {@link #configuring} is
 * raised.
 */
public class TransformEngine {
  /** Raised while the defaults are applied. */
  public boolean configuring;

  private final FirewallContext events;
  private final Object owner;
  private boolean active;
  private String provider = "";
  private String target = "";
  private String source = "";

  public TransformEngine(FirewallContext events, Object owner) {
    this.events = events;
    this.owner = owner;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  private void checkChangeable(String name) throws ZlibFormatException {
    // While active, a change throws code 101 unless configuring is raised, which lets the defaults
    // be applied.
    if (active && !configuring) {
      throw new ZlibFormatException(101, "Cannot change " + name + " while the transform is active.");
    }
  }

  public void setProvider(String provider) throws ZlibFormatException {
    checkChangeable("Provider");
    // A null setting is stored as empty, so process never meets a null.
    this.provider = provider == null ? "" : provider;
  }

  public void setTarget(String target) throws ZlibFormatException {
    checkChangeable("Target");
    this.target = target == null ? "" : target;
  }

  public void setSource(String source) throws ZlibFormatException {
    checkChangeable("Source");
    this.source = source == null ? "" : source;
  }

  public String process(String text) throws ZlibFormatException {
    if (text == null) {
      throw new ZlibFormatException(102, "No text given.");
    }
    // An empty Source is skipped because String.replace with an empty search string would put
    // Target between every character.
    String result = source.isEmpty() ? text : text.replace(source, target);
    // Without events no length is reported. For example "aXa" with Source "X" and Target "yy"
    // gives "ayya" and onIndex(4).
    if (events != null) {
      events.onIndex(result.length());
    }
    return result;
  }
}
