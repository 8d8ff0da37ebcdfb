package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBFormatter;

/**
 * The class is used to retrieve the Azure link.
 */
public class AzureLinkFormatter
  extends AttributeFormatter
  implements RSBFormatter {
  /**
   * Retrieves information about the formatter.
   *
   * @return A <i>String</i> containing the formatter inputs and description.
   */
public String info() {
    return "<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob [, contenttype]) ]' " +
      "desc='Retrieves the link required for Azure.'>" +
      "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />" +
      "<input name=sharedkey   desc='The shared key used to access Azure.' required=true />" +
      "<input name=account     desc='The account used to access Azure.' required=true />" +
      "<input name=container   desc='The name of the container.' required=true />" +
      "<input name=blob        desc='The name of the blob.' required=true />" +
      "<input name=contenttype desc='The optional content type of the file.' />" +
      "<output desc='The link required for Azure.'/>" +
      "</rsb:info>";
  }

  /**
   * An overridden method used to evaluate the text.
   *
   * @param data
   *          <i>String</i> containing the previous data.
   * @param inputs
   *          The inputs passed into the formatter.
   * @return A <i>String</i> resulting from the formatter.
   * @throws RSBException
   *           If fewer than four inputs are given.
   */
  @Override
public String evaluate(String data, String[] inputs) throws RSBException {
    // Inputs in order are shared key, account, container, blob and an optional content type.
    if (inputs.length < 4) {
      throw new RSBException("missingparameters",
        "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
    }
    String link = "mscs://" + inputs[1] + ".blob.core.windows.net/" + inputs[2] + "/" + inputs[3] + "?SharedKey=" + StringUtil.urlEncode(inputs[0]);
    // Inputs beyond the fifth are ignored.
    if (inputs.length > 4) {
      link += "&contentType=" + StringUtil.urlEncode(inputs[4]);
    }
    return link;
  }
}
