package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;

import rssbus.RSBException;
import rssbus.RSBItem;

public class HttpRequestConfig extends HttpRequestSettings {

  private String requestType = "";
  private String baseUrl = "";
  private String postData = "";
  private Boolean useTransformSink = false;

  private Hashtable<String, String> elementNames = new Hashtable<String, String>();
  private Hashtable<String, String> aggregateNames = new Hashtable<String, String>();
  private Hashtable<String, String> delimitedNames = new Hashtable<String, String>();

  private ArrayList<String> subRepeatElements = new ArrayList<String>();
  private ArrayList<String> repeatElementXpaths = new ArrayList<String>();

  protected OutputFormat format = OutputFormat.RAW;

  private String scratch = "";
  private Hashtable<String, String> attributes = new Hashtable<String, String>();

  public String getRequestType() { return this.requestType; }
  public Hashtable<String, String> getElementNames() { return this.elementNames; }
  public Hashtable<String, String> getAggregateNames() { return this.aggregateNames; }
  public Hashtable<String, String> getDelimitedNames() { return this.delimitedNames; }
  public ArrayList<String> getSubRepeatElements() { return this.subRepeatElements; }
  public ArrayList<String> getRepeatElementXpaths() { return this.repeatElementXpaths; }
  public String getPostData() { return this.postData; }
  public boolean isUseTransformSink() { return this.useTransformSink; }
  public OutputFormat getFormat() {
    return this.format;
  }

  public void setFormat(OutputFormat value) {
    this.format = value;
  }


  /**
   * Each setting is filled from headers only if it is still empty or unset, so values set earlier
   * win and repeated calls do not overwrite them.
   */
  public void applyHeaders(RSBItem headers) throws RSBException {

    //Request type, taken from the item only if not yet set
    if(StringUtil.isNullOrEmpty(this.requestType) && !StringUtil.isNullOrEmpty(headers.getAttr("requesttype")))
      this.requestType = headers.getAttr("requesttype");

    //if the post data is empty use the one from the item
    if(StringUtil.isNullOrEmpty(this.postData) && !StringUtil.isNullOrEmpty(headers.getAttr("postdata")))
      this.postData = headers.getAttr("postdata");

    //if the base url is not specified then use the new baseurl.
    if(StringUtil.isNullOrEmpty(this.baseUrl) && !StringUtil.isNullOrEmpty(headers.getAttr("baseurl")))
      this.baseUrl = headers.getAttr("baseurl");

    //if the url is not specified then use the new url.
    if(StringUtil.isNullOrEmpty(this.url) && !StringUtil.isNullOrEmpty(headers.getAttr("url")))
      this.url = headers.getAttr("url");

    //Enables the transform sink if the item asks for it.
    if(!this.useTransformSink && !StringUtil.isNullOrEmpty(headers.getAttr("usetransformsink")))
      this.useTransformSink = StringUtil.toBoolean(headers.getAttr("usetransformsink"), false);

    //specifies the xpaths of repeat elements.
    if(this.repeatElementXpaths.size() == 0) {
      // Repeated attributes are read by index, with 0 up to getAttrCount.
      for (int i = 0; i < headers.getAttrCount("repeatelementxpath"); i++) {
        this.repeatElementXpaths.add(headers.getAttr("repeatelementxpath", i));
      }
    }

    //Sub repeat elements.
    if(this.subRepeatElements.size() == 0) {
      for (int i=0; i<headers.getAttrCount("subrepeatelement"); i++) {
        this.subRepeatElements.add(headers.getAttr("subrepeatelement", i));
      }
    }

    //Element names keyed by element path.
    if(this.elementNames.size() == 0) {
      // The count comes from elementname while the key comes from elementpath at the same index,
      // so the two lists must line up. A duplicate path keeps the last name.
      for (int i=0; i<headers.getAttrCount("elementname"); i++) {
        this.elementNames.put(headers.getAttr("elementpath", i),
                              headers.getAttr("elementname", i));
      }
    }

    //Aggregate names keyed by aggregate path.
    if(this.aggregateNames.size() == 0) {
      for (int i=0; i<headers.getAttrCount("aggregatepath"); i++) {
        // Keyed by path: the aggregatepath and aggregatename entries are paired by index.
        this.aggregateNames.put(headers.getAttr("aggregatepath", i),
                              headers.getAttr("aggregatename", i));
      }
    }

    //Delimited paths keyed by delimited name.
    if(this.delimitedNames.size() == 0) {
      for (int i=0; i<headers.getAttrCount("delimitedpath"); i++) {
        // The mapping is reversed here: the key is the name and the value is the path. The count
        // comes from delimitedpath.
        this.delimitedNames.put(headers.getAttr("delimitedname", i),
                              headers.getAttr("delimitedpath", i));
      }
    }
  }
}
