/*
 * Models an RSS channel element whose fields are stored as path-keyed values, such as image/url,
 * through the base getValue and setValue. Construction marks the element as a container, applies
 * defaults for generator and docs, and then sets title and description. The write methods append
 * image and text-input XML blocks to a caller's buffer. clone builds a fresh default channel and
 * fills it with copies of the child elements.
 */
package NorvaNo;

/**
 * Represents an Rss channel in the Rss XML document.
 *
 * The RssChannel holds information about the feed, such as generator, image and text input,
 * and the items of the channel.  Implements the clone method for making a copy of the channel
 * and the items contained within.
 */
public class RssChannel extends RssElement {

  public RssChannel() {
    this("", "");
  }

  public RssChannel(String title, String desc) {
    super("channel", "");
    // Defaults are applied first, so the title and description passed in are set after them.
    setDefaults();
    this.container = true;
    setTitle(title);
    setDescription(desc);
  }

  /**
   * Sets up channel to have generator and doc set to defaults.
   */
  @Override
  public void setDefaults() {
    // Base defaults come first, so the generator and docs set here are applied after them.
    super.setDefaults();
    setGenerator("IPWorks Version 8.0 RSS Component");
    setDocs("http://backend.userland.com/rss2");
  }

  public String getGenerator() throws ZlibFormatException {
    return this.getValue("generator");
  }

  public String getImageDescription() throws ZlibFormatException {
    return this.getValue("image/description");
  }

  public String getImageHeight() throws ZlibFormatException {
    return this.getValue("image/height");
  }

  public String getImageLink() throws ZlibFormatException {
    return this.getValue("image/link");
  }

  public String getImageTitle() throws ZlibFormatException {
    return this.getValue("image/title");
  }

  public String getImageUrl() throws ZlibFormatException {
    return this.getValue("image/url");
  }

  public String getImageWidth() throws ZlibFormatException {
    return this.getValue("image/width");
  }

  public String getTextInputDescription() throws ZlibFormatException {
    return this.getValue("textInput/description");
  }

  public String getTextInputLink() throws ZlibFormatException {
    return this.getValue("textInput/link");
  }

  public String getTextInputName() throws ZlibFormatException {
    return this.getValue("textInput/name");
  }

  public String getTextInputTitle() throws ZlibFormatException {
    return this.getValue("textInput/title");
  }

  public void setDescription(String desc) throws ZlibFormatException {
    this.setValue("description", desc);
  }

  public void setDocs(String docs) throws ZlibFormatException {
    this.setValue("docs", docs);
  }

  public void setGenerator(String generator) throws ZlibFormatException {
    this.setValue("generator", generator);
  }

  public void setTitle(String title) throws ZlibFormatException {
    this.setValue("title", title);
  }

  public void writeImage(StringBuffer sb) {
    // An image block is written only when title, URL and link are all non-empty. Description,
    // height and width are added only if present.
    if (getImageTitle().length() == 0 || getImageUrl().length() == 0 ||
          getImageLink().length() == 0) return;

    // Each element line ends with CRLF, matching the other write method.
    sb.append("<image>\r\n<title>" + getImageTitle() + "</title>\r\n");
    sb.append("<url>" + getImageUrl() + "</url>\r\n");
    sb.append("<link>" + getImageLink() + "</link>\r\n");
    if (getImageDescription().length() > 0)
      sb.append("<description>" + getImageDescription() + "</description>\r\n");
    if (getImageHeight().length() > 0)
      sb.append("<height>" + getImageHeight() + "</height>\r\n");
    if (getImageWidth().length() > 0)
      sb.append("<width>" + getImageWidth() + "</width>\r\n");
    sb.append("</image>\r\n");
  }

  public void writeTextInput(StringBuffer sb) {
    // A text-input block needs all four fields. If any one is empty, nothing is appended.
    if (getTextInputDescription().length() == 0 ||
      getTextInputLink().length() == 0 ||
      getTextInputName().length() == 0 ||
      getTextInputTitle().length() == 0)
        return;
    sb.append("<textinput>\r\n<description>" + getTextInputDescription() + "</description>\r\n");
    sb.append("<link>" + getTextInputLink() + "</link>\r\n");
    sb.append("<name>" + getTextInputName() + "</name>\r\n");
    sb.append("<title>" + getTextInputTitle() + "</title>\r\n</textinput>\r\n");
  }

  /**
   * Copies the channel; cloneable items are cloned, other items are shared.
   */
  public Object clone() {
    // The copy starts with its own defaults and then receives every child element in order.
    // Cloneable children are cloned, and others are added by reference, so both channels share
    // them.
    RssChannel cloe = new RssChannel();
    int i = 0;
    while (i < size()) {
      if (this.elementAt(i) instanceof Cloneable) {
        // A Cloneable child must be an RssElement, or this cast throws ClassCastException.
        cloe.add(((RssElement)this.elementAt(i)).clone());
      }
      else {
        cloe.add(this.elementAt(i));
      }
      i++;
    }
    return cloe;
  }
}
