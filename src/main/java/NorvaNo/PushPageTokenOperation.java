package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Tells the engine where the next page of a table starts: pushes an item whose rows@next
 * attribute is the page token (the "rows@next" input, else "pagetoken"). With no token nothing is
 * pushed, so paging stops.
 */
public class PushPageTokenOperation implements RSBOperation {

  @Override
  public String info() {
    return "<rsb:info desc='Pushes the token of the next page.'>"
        + "<input name='pagetoken' desc='The token (or URL) of the next page.' />"
        + "<output name='rows@next' desc='The token of the next page.' />"
        + "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    // rows@next wins over pagetoken when both are given and not empty.
    String token = StringUtil.firstNonEmpty(context.getInput("rows@next"), context.getInput("pagetoken"));
    // Pushing no item tells the engine there is no next page.
    if (StringUtil.isNullOrEmpty(token)) {
      return;
    }
    context.setOutput("rows@next", token);
    context.pushItem();
  }
}
