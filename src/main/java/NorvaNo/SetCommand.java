package NorvaNo;

import rssbus.RSBException;

/**
 * Implementation of the setc keyword, which yields its content or, if there is none,
 * the value of its configuration.
 */
public class SetCommand extends SetOperation {
  /**
   * The keyword names under which this command is recognized.
   */
  static final ExistsOperators DESCRIPTOR = 
    new ExistsOperators("setc", "rsb:setc", "api:setc", "arc:setc");

  /**
   * The keyword under which this instance was created, as taken from its node.
   */
  private String name = null;

  /**
   * Constructs a new SetCommand.
   * @param node The node this command is built from.
   */
  public SetCommand(ConditionNode node) throws ConditionException {
    super(node);
    name = DESCRIPTOR.resolveName(node);
  }
  
  @Override
  public String getTagName() {
    return name;
  }
  
  @Override
  protected String buildValue(ContextBuilder context) throws RSBException {
    // Content takes precedence over the configuration value; with neither present the result is an
    // empty string.
    String value = "";
    if(content == null && config != null) {
      value = config.getValue();
    } else if(content != null) {
      value = content;
    }
    return value;
  }
}
