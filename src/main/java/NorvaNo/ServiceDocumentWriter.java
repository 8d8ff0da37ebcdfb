/*
 * Writes an Atom service document that lists entity sets and, for OData 4.0 and later, singletons.
 * The first row triggers initialize, which derives the base URL from the meta node, writes the XML
 * header and workspace title, and calls writeFooter. Each row then appends at most one collection
 * or singleton entry and calls writeFooter again. getContentType chooses between the atomsvc and
 * plain XML media types.
 */
package NorvaNo;

import rssbus.RSBException;

public class ServiceDocumentWriter extends FeedWriter {
  protected String baseUrl = "";

  @Override
  public void writeRow(ContextBuilder context, AttributeMap row) throws RSBException {
    // The service header is written once, before the first entry.
    if (initialized == false) {
      initialize(context);
    }

    // A row becomes an entry only when both odata:kind and odata:name are non-empty. The kind is
    // lower-cased, so EntitySet and entityset match alike. Rows of any other kind add nothing, but
    // writeFooter still runs.
    if (row != null && !StringUtil.isEmpty(row.getAttr("odata:kind")) && !StringUtil.isEmpty(row.getAttr("odata:name")) && row.getAttr("odata:kind").toLowerCase().equals("entityset")) {
      writeCollection(row.getAttr("odata:name"));
    }
    else if (row != null && !StringUtil.isEmpty(row.getAttr("odata:kind")) && !StringUtil.isEmpty(row.getAttr("odata:name")) && row.getAttr("odata:kind").toLowerCase().equals("singleton") && odataVersion >= 4.0f) {
      writeEntry("metadata:singleton", row.getAttr("odata:name"));
    }
    writeFooter(context);
  }

  protected void writeHeader(String serviceTitle) {
    output.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

    output.append("<service xml:base=\"");
    if (serviceTitle == null)
      serviceTitle = "Default";

    output.append(baseUrl).append("\" ");

    output.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");
    output.append("xmlns:app=\"http://www.w3.org/2007/app\" ");
    
    // OData 4.0 and later add the metadata namespace, which the metadata:singleton entries use,
    // plus a context attribute.
    if (odataVersion >= 4.0f) {
      output.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
      output.append("metadata:context=\"$metadata\" ");
    }

    output.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");
    // Add the service title.
    output.append(indent1 + "<workspace>\r\n");
    output.append(indent2 + "<atom:title>" + serviceTitle + "</atom:title>\r\n");
  }

  protected void writeCollection(String collectionName) {
    writeEntry("collection", collectionName);
  }
  
  protected void writeEntry(String tagName, String value) {
    output.append(indent2 + "<" + tagName + " href=\"");
    // The value is escaped both in the href attribute and in the title text.
    output.append(FormatterNames.escape(value));
    output.append("\">\r\n");
    // Add the required atom:title tag within each entry.
    output.append(indent3 + "<atom:title>");
    output.append(FormatterNames.escape(value));
    output.append("</atom:title>\r\n");
    output.append(indent2 + "</" + tagName + ">\r\n");
  }
  
  protected void initialize(ContextBuilder context) throws RSBException {
    initialized = true;

    // Determine the base address of the service
    AttributeMap attrs = context.getMetaNode();
    // rss:link is the fallback base, and a non-null odata:link replaces it.
    baseUrl = attrs.getAttr("rss:link");
    if (attrs != null && attrs.getAttr("odata:link") != null) {
      baseUrl = attrs.getAttr("odata:link");
      if (baseUrl == null)
        baseUrl = "";
      
      // The URL is cut just after the first ".rsc" and given a trailing slash, so
      // "x/api.rsc/Items" becomes "x/api.rsc/". An @user segment follows when the current auth
      // context yields one.
      int idx = baseUrl.indexOf(".rsc");
      if(idx > -1){
        baseUrl = baseUrl.substring(0, idx+4) + "/";
      }
        
      String atUser = AccessRestriction.extractAtUser(ConfigProvider.currentAuthContext());
      if (!StringUtil.isEmpty(atUser)) {
        baseUrl += ("@" + atUser + "/");
      }
    }
    
    writeHeader(this.serviceTitle);
    writeFooter(context);
  }

  @Override
  protected String getContentType(ContextBuilder context) throws RSBException {
    String baseMime = "application/atomsvc+xml";
    String format = context.getMetaNode().getAttr("odata:format");
    
    String mime = "";
    
    // An explicit odata:format takes precedence over the Accept header. In either source, xml or
    // atom+xml selects application/xml, and a utf-8 charset is always appended.
    if (FormatterNames.isEmpty(format)) {
      String accept = context.getOutputItem("_httpheaders").getAttr("Accept");
      if (!FormatterNames.isEmpty(accept)) {
        if (accept.indexOf("application/xml") > -1 || accept.indexOf("application/atom+xml") > -1)
          baseMime = "application/xml";
      }
    }
    else {
      if (format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("application/atom+xml")) {
        baseMime = "application/xml";
      }
    }
    
    mime = baseMime + ";charset=utf-8";
    
    return mime;
  }
}
