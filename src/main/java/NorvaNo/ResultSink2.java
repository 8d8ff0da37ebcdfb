/*
 * Extends the result sink contract with execute, indexed parameter binding and reset.
 */
package NorvaNo;

import rssbus.RSBException;

public interface ResultSink2 extends ResultSinkBase {
    void execute() throws RSBException;

    void setParameter(int index, Object value) throws RSBException;

    void reset();
}
