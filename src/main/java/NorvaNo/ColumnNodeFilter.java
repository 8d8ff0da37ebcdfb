package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Decides how the data source can take a comparison of a statement's WHERE clause on a column of
 * a table: its {@link SlicingMode}. A provider names its filter class with
 * {@link ProviderOption#QueryEvaluation}. The filter looks tables up through the context of the
 * running operation it is given.
 */
public abstract class ColumnNodeFilter
{
  /**
   * Null until setConfig is called; set it before getSlicingMode, which looks tables up through
   * it.
   */
  private RSBContext config;

  /**
   * Protected, so only subclasses are made; the provider's QueryEvaluation option names which one.
   */
  protected ColumnNodeFilter()
  {
  }

  /** The context of the running operation, whose connection the filter looks tables up on. */
  protected RSBContext getConfig()
  {
    return config;
  }

  /** Gives the filter the context of the running operation. */
  public void setConfig(RSBContext config)
  {
    this.config = config;
  }

  /**
   * The slicing mode (a {@link SlicingMode}) of a comparison on the named column of the table the
   * descriptor names.
   */
  protected abstract Object getSlicingMode(Comparison node, ItemDescriptor descriptor, String columnName)
      throws RSBException;
}
