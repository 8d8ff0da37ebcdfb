/*
 * Stands in for a compiled rich template whose constructor always throws, so no instance can be
 * created; execute, reset and load throw the same error, and getOperation and getPath return null.
 */
package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

class UnsupportedRichTemplate
  implements CompiledScript
{
  public UnsupportedRichTemplate(String name, String source)
    throws RSBException
  {
    throw new RSBException("rsb:rich_template", "Not supported in this edition.");
  }

  @Override
  public OperationCall getOperation()
  {
    return null;
  }
  @Override
  public void execute(ContextBuilder context) throws RSBException {
    throw new RSBException("rsb:rich_template", "Not supported in this edition.");
  }
  @Override
  public String getPath()
  {
    return null;
  }
  public void reset() throws RSBException {
    throw new RSBException("rsb:rich_template", "Not supported in this edition.");
  }
  public void load(InputStream stream) throws RSBException {
    throw new RSBException("rsb:rich_template", "Not supported in this edition.");
  }
}
