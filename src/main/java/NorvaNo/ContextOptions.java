package NorvaNo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Run options of a script context. They are copied into the contexts a context starts (see
 * FeatureFlags.copyOptions), so that a background iterator runs the way its caller does.
 */
public class ContextOptions
{
  /** The context runs inside the data provider (set for every driver run). */
  public boolean providerMode = false;
  /** The context serves a REST data source (set for every driver run). */
  public boolean restMode = false;
  /**
   * Receivers may take over a pushed item instead of copying it: OperationIterator then keeps
   * the item (or, with engine flag 40, a shallow copy after which the producer's item is
   * cleared). Off by default, so that every kept item is a copy.
   */
  public boolean reuseItems = false;
  /** The option values (ContextBuilder.optionValues) a started context takes over. */
  public Vector inheritedKeys = new Vector();
  /** Console output: one attribute a line instead of one item a line. */
  public boolean vertical = false;
  /** Console output: the width of a column, as text; null for the default. */
  public String width = null;
  /**
   * Names of the flags the host set for the run (FormatterNames.getFlag), for example
   * "ex_non_rss": the HTML table leaves out the feed's own rss: attributes.
   */
  public Vector flags = new Vector();

  /** A copy whose inherited key list is its own. */
  public ContextOptions copy()
  {
    ContextOptions c = new ContextOptions();
    c.providerMode = providerMode;
    c.restMode = restMode;
    c.reuseItems = reuseItems;
    // The key list and flags get vectors of their own, so a started context that adds to them
    // leaves its parent's lists unchanged; the elements themselves are shared.
    c.inheritedKeys = new Vector(inheritedKeys);
    c.vertical = vertical;
    c.width = width;
    c.flags = new Vector(flags);
    return c;
  }

  /**
   * Applies the properties given for a run to the context: they become its inputs (see
   * ContextBuilder.setInputs).
   */
  public static void apply(ContextBuilder context, Hashtable options)
  {
    // Without a context or properties, nothing is set and no error is raised.
    if (context == null || options == null) return;
    context.setInputs(options);
  }
}
