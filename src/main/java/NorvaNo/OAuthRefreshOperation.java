/*
 * Performs an OAuth refresh-token grant: it reads the token URL, refresh token and client
 * credentials from the context inputs, POSTs them in a form-style body with a JSON Accept header,
 * and hands the response to a ResultProcessor rooted at /json with this object as collector.
 * configure copies access_token, refresh_token and expires_in from the current output item into
 * the outputs OAuthAccessToken, OAuthRefreshToken and ExpiresIn, then pushes the item.
 */
package NorvaNo;

import java.util.ArrayList;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

public class OAuthRefreshOperation implements ResultCollector, RSBOperation {

  @Override
  public void exec(RSBContext context) throws RSBException {
    String tokenURL = context.getInput("access_token_url");
    String refreshToken = context.getInput("refresh_token");
    String clientId = context.getInput("client_id");
    String clientSecret = context.getInput("client_secret");

    // Values are URL-encoded so an & or = inside them stays part of the value.
    String payload = "grant_type=refresh_token"
        + "&refresh_token=" + StringUtil.urlEncode(refreshToken, true)
        + "&client_id=" + StringUtil.urlEncode(clientId, true)
        + "&client_secret=" + StringUtil.urlEncode(clientSecret, true);

    HttpRequestSettings reqParameters = new HttpRequestSettings(context.getInputItem(), ConfigParser.getSettings(context));

    // Marks the credential parameter names, and below the two token response attributes, as
    // sensitive in the request settings; the contains checks keep each token name from being added
    // twice.
    reqParameters.getSensitiveUrlParams().add("client_id");
    reqParameters.getSensitiveUrlParams().add("client_secret");
    reqParameters.getSensitiveUrlParams().add("refresh_token");
    reqParameters.getSensitiveUrlParams().add("code");

    reqParameters.setGzipRequest(true);
    if (!reqParameters.getSensitiveResponseAttributes().contains("access_token")) {
      reqParameters.getSensitiveResponseAttributes().add("access_token");
    }
    if (!reqParameters.getSensitiveResponseAttributes().contains("refresh_token")) {
      reqParameters.getSensitiveResponseAttributes().add("refresh_token");
    }
    reqParameters.setGzipResponse(true);
    reqParameters.setAccept("application/json");

    HttpExchange httpExc = new HttpExchange(reqParameters);

    httpExc.setBody(payload);

    reqParameters.setUrl(tokenURL);

    HttpExecutor httpExec = new HttpExecutor();
    String result = httpExec.execute(httpExc, "POST");

    ResultProcessor resultProcesor = new ResultProcessor(context);
    resultProcesor.setCollector(this);
    resultProcesor.process(result, "/json");
  }

  @Override
  public void collect(ArrayList<RSBItem> rows) {
  }

  @Override
  public String info() {
    return null;
  }

  @Override
  public void configure(RSBContext context) throws RSBException {
    RSBItem inputItem = context.getOutputItem();

    context.setOutput("OAuthAccessToken", inputItem.getAttr("access_token"));
    context.setOutput("OAuthRefreshToken", inputItem.getAttr("refresh_token"));
    String expiresIn = inputItem.getAttr("expires_in");
    // Concatenation turns a missing expires_in into the text null rather than a null output.
    context.setOutput("ExpiresIn", "" + expiresIn);
    context.pushItem();

  }
}
