/*
 * Obtains a session cookie by running SharePointAuthOperation on the context's connection and
 * collecting the items that operation fires back through this callback. Only the first collected
 * item is read, and its cookie and expires attributes are copied into the public fields.
 */
package NorvaNo;

import java.util.Date;
import java.util.Vector;

import rssbus.RSBCallback;
import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public class CookieFetcher
  extends ExecutionState
  implements RSBCallback
{
  private Vector items2 = new Vector();
  public String cookie;
  public String expires;
  
  public void fetchSession(RSBContext context, RSBItem item)
    throws RSBException
  {
    connection = ((Connection2)context.getObject("connection"));
    ((RSBContextImpl)context).call(new SharePointAuthOperation(), item, this);
    if (items2.size() > 0)
    {
      AttributeMap attributes = (AttributeMap)items2.get(0);
      if (attributes.getAttrCount("cookie") > 0) {
        cookie = attributes.getAttr("cookie");
      }
      if (attributes.getAttrCount("expires") > 0)
      {
        expires = attributes.getAttr("expires");
      }
      else
      {
        // default expiry: one day from now, in minutes
        long l = new Date().getTime() / 1000L / 60L;
        l += 1440L;
        // Stored as a decimal count of minutes since the epoch; for example, a current time of
        // 28000000 minutes gives "28001440".
        expires = ("" + l);
      }
    }
    // Cleared so that a later fetchSession call does not reuse this call's items; if nothing was
    // fired, cookie and expires keep their earlier values.
    items2.clear();
  }
  
  @Override
  public void fireItem(RSBItem item)
    throws RSBException
  {
    AttributeMap attributes = ((RsbItemAdapter)item).getNode();
    items2.add(attributes);
  }
}
