/*
 * Declares a context component that can be bound to a ContextBuilder.
 */
package NorvaNo;

import rssbus.RSBException;

interface ConfigAware extends ContextComponent {

  public void bindConfig(ContextBuilder conn) throws RSBException;
}
