/*
 * Fills request attributes on an item from the current connection's properties, but only where the
 * item leaves them empty, so values already on the item win. Format, xpath, token type, method,
 * body and content type copy straight across, includefiles falls back to a list chosen by format,
 * and one HTTP storage flag is set on every call.
 */
package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class ConnectionDefaults2 {

    public static void applyConnectionDefaults(RSBContext context, RSBItem item) throws RSBException {
        // The context must hold a ConnectionBase under "connection"; the cast and every later
        // property read depend on it.
        ConnectionBase connRef = (ConnectionBase) (context.getObject("connection"));
        if (StringUtil.isNullOrEmpty(item.getAttr("format")) && !StringUtil.isNullOrEmpty(connRef.getProperty("format"))) {
            item.setAttr("format", connRef.getProperty("format"));
        }
        // Runs after the format step, so a format copied from the connection steers the fallback
        // below.
        if (StringUtil.isNullOrEmpty(item.getAttr("includefiles"))) {
            if (!StringUtil.isNullOrEmpty(connRef.getProperty("includefiles"))) {
                item.setAttr("includefiles", connRef.getProperty("includefiles"));
            } else {
                // For example, format "csv" gives "CSV,TXT,TAB", "xml" gives "XML", and an empty
                // format or "json" gives "JSON"; any other format leaves includefiles unset.
                String format = item.getAttr("format");
                if (StringUtil.equalsIgnoreCase(format, "CSV"))
                    item.setAttr("includefiles", "CSV,TXT,TAB");
                else if (StringUtil.equalsIgnoreCase(format, "XML"))
                    item.setAttr("includefiles", "XML");
                else if (StringUtil.equalsIgnoreCase(format, "JSON") || StringUtil.isNullOrEmpty(format))
                    item.setAttr("includefiles", "JSON");
            }
        }
        if (StringUtil.isNullOrEmpty(item.getAttr("xpath")) && !StringUtil.isNullOrEmpty(connRef.getProperty("xpath"))) {
            item.setAttr("xpath", connRef.getProperty("xpath"));
        }

        if (StringUtil.isNullOrEmpty(item.getAttr("custom_token_type"))
                && !StringUtil.isNullOrEmpty(connRef.getProperty("AuthorizationHeaderPrefix"))) {
            item.setAttr("custom_token_type", connRef.getProperty("AuthorizationHeaderPrefix"));
        }
        if (StringUtil.isNullOrEmpty(item.getAttr("method")) && !StringUtil.isNullOrEmpty(connRef.getProperty("URIRequestMethod"))) {
            item.setAttr("method", StringUtil.valueOrDefault(connRef.getProperty("URIRequestMethod"), "get"));
        }
        if (StringUtil.isNullOrEmpty(item.getAttr("data")) && !StringUtil.isNullOrEmpty(connRef.getProperty("URIRequestBody"))) {
            item.setAttr("data", connRef.getProperty("URIRequestBody"));
        }

        if (StringUtil.isNullOrEmpty(item.getAttr("contenttype")) && !StringUtil.isNullOrEmpty(connRef.getProperty("URIRequestContentType"))) {
            item.setAttr("contenttype", connRef.getProperty("URIRequestContentType"));
        }
        // Set unconditionally, overwriting any value the item already had.
        item.setAttr("HttpStorageUseGetRequestForNodeStatusCheck", "true");
    }

}
