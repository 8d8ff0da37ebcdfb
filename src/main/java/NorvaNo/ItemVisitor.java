/*
 * Callback that receives a ContextBuilder plus a flag and may throw RSBException.
 */
package NorvaNo;

import rssbus.RSBException;

interface ItemVisitor {
    void visit(ContextBuilder contextBuilder, boolean enabled) throws RSBException;
}
