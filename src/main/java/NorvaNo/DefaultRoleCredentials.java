package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * Temporary credentials of the keys themselves, used when no role is to be assumed: STS
 * GetSessionToken, signed with the access and secret key, with the MFA serial number and token
 * code when they are set.
 */
public class DefaultRoleCredentials extends StsCredentialsBase {

    @Override
    public void configure(Connection2 connection, RSBItem config) throws RSBException {
        // The service name is set before the signed request is prepared.
        setServiceName("GetSessionToken");
        prepareSignedRequest(connection, config);

        // An empty attribute is left out of the query string instead of being sent with no value.
        String duration = config.getAttr("Duration");
        String serialNumber = config.getAttr("MfaSerial");
        String tokenCode = config.getAttr("MfaToken");
        // The parameters are kept in alphabetical order.
        String parms = "Action=GetSessionToken"
                + (!StringUtil.isEmpty(duration) ? "&DurationSeconds=" + StringUtil.urlEncode(duration, true) : "")
                + (!StringUtil.isEmpty(serialNumber) ? "&SerialNumber=" + StringUtil.urlEncode(serialNumber, true) : "")
                + (!StringUtil.isEmpty(tokenCode) ? "&TokenCode=" + StringUtil.urlEncode(tokenCode, true) : "")
                + "&Version=2011-06-15";
        // The query string is part of what is signed, so the URL is set to this same target after
        // signing; changing one without the other breaks the signature.
        String target = request.getUrl() + "?" + parms;
        request.setAuthorization(RegionUtils.sign("sts", config.getAttr("AccessKey"), config.getAttr("SecretKey"), clock,
                region, "GET", target, "", request.getHeader("x-amz-date")));
        request.setUrl(target);
        // The security token header is added after signing and is not passed to sign.
        if (!StringUtil.isEmpty(config.getAttr("SecurityToken"))) {
            request.setHeader("x-amz-security-token", config.getAttr("SecurityToken"));
        }
        executeRequest(request, "GET", null, null, true);
    }
}
