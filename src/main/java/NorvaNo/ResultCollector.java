/*
 * Consumer configured with an RSBContext that receives lists of RSBItem results; both calls may
 * throw RSBException.
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;

public interface ResultCollector {

  public void configure(RSBContext context) throws RSBException;

  public void collect(ArrayList<RSBItem> itemSet) throws RSBException;

}
