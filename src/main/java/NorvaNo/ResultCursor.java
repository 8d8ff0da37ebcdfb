package NorvaNo;

import rssbus.RSBException;

public interface ResultCursor {


  ResultRow getRow(int row) throws RSBException;

  boolean next() throws RSBException;
  /**
   * Every member may throw RSBException, close included.
   */
  void bind(ResultSink2 row) throws RSBException;


  void close() throws RSBException;

}
