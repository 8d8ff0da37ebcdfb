/*
 * Builds and sends a signed STS AssumeRole GET request from item attributes. It names the service
 * and prepares the base signed request. It then assembles the query string, where the external ID
 * and the MFA serial and token appear only when non-empty. Finally it signs the full target URL
 * with the item's access and secret keys and executes the request.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

public class AssumeRoleRequest extends StsCredentialsBase {

  @Override
  public void configure(Connection2 config, RSBItem item) throws RSBException {

    setServiceName("AssumeRole");
    prepareSignedRequest(config, item);

    String externalId = item.getAttr("AwsExternalId");
    String sessionName = getRoleSessionName(item);
    String duration = StringUtil.defaultIfEmpty(item.getAttr("Duration"), "3600"); // default 1 hour
    String serialNumber = item.getAttr("MfaSerial");
    String tokenCode = item.getAttr("MfaToken");

    // https://sts.amazonaws.com/ 
    // ?Action=AssumeRole&
    // DurationSeconds=3600&
    // ExternalId=123ABC&
    // RoleArn=arn%3Aaws%3Aiam%3A%3A123456789012%3Arole%2Fdemo&
    // RoleSessionName=session&
    // SerialNumber=GAHT12345678&
    // TokenCode=123456&
    // Version=2011-06-15

    String parms = "Action=AssumeRole&" +
        "DurationSeconds=" + StringUtil.urlEncode(duration, true) +
        (!StringUtil.isEmpty(externalId) ? "&ExternalId=" + StringUtil.urlEncode(externalId, true) : "") +
        "&RoleArn=" + StringUtil.urlEncode(item.getAttr("RoleARN"), true) +
        "&RoleSessionName=" + StringUtil.urlEncode(sessionName, true) +
        (!StringUtil.isEmpty(serialNumber) ? "&SerialNumber=" + StringUtil.urlEncode(serialNumber, true) : "") +
        (!StringUtil.isEmpty(tokenCode) ? "&TokenCode=" + StringUtil.urlEncode(tokenCode, true) : "") +
        "&Version=2011-06-15";

    // The query is appended before signing because the signature covers the whole target. setUrl
    // runs after signing, so the URL that is sent matches the one that was signed.
    String target = request.getUrl() + ("?" + parms);

    String authorization = RegionUtils.sign("sts", item.getAttr("AccessKey"), item.getAttr("SecretKey"), clock, region, "GET", target, "", request.getHeader("x-amz-date"));
    request.setAuthorization(authorization);

    request.setUrl(target);

    // The session token header is added only when the item has a non-empty SecurityToken.
    if (!StringUtil.isEmpty(item.getAttr("SecurityToken"))) {

      request.setHeader("x-amz-security-token", item.getAttr("SecurityToken"));
    }

    executeRequest(request, "GET", null, null, true);
  }
}
