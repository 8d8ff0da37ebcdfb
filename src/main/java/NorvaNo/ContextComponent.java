package NorvaNo;

import rssbus.RSBException;

/**
 * A writer of script output: it is handed each item (row) a script produces, with the context the
 * script runs in.
 */
interface ContextComponent
{
  /**
   * May throw RSBException to report a failure writing the row.
   */
  void writeRow(ContextBuilder context, AttributeMap row) throws RSBException;
}
