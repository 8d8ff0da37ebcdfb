package NorvaNo;

import rssbus.RSBCallback;

/**
 * A script call waiting in an event queue: the script to run, its input item, the callback that
 * receives its items, the item its outputs go to, the item of default values, and the watcher of
 * the context it runs in (null for none).
 */
public class QueuedEvent
{
  public final String script;
  public final AttributeMap input;
  public final RSBCallback parameters;
  public final AttributeMap output;
  public final AttributeMap defaults;
  /**
   * This is the only field that can change after construction, and the constructor leaves it null.
   */
  public Debugger user;

  public QueuedEvent(String script, AttributeMap input, RSBCallback parameters, AttributeMap output,
      AttributeMap defaults) {
    // The maps and callback are stored as given, not copied, so later changes to them show here.
    this.script = script;
    this.input = input;
    this.parameters = parameters;
    this.output = output;
    this.defaults = defaults;
  }
}
