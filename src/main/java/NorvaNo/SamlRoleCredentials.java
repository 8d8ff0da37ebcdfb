package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The temporary keys of a role assumed with a SAML assertion: STS AssumeRoleWithSAML with the
 * SamlAssertion, RoleARN and PrincipalARN of the item. The call is not signed.
 */
public class SamlRoleCredentials extends StsCredentialsBase {

    @Override
    public void configure(Connection2 connection, RSBItem config) throws RSBException {
        setServiceName("AssumeRoleWithSAML");
        prepareSignedRequest(connection, config);

        String duration = config.getAttr("Duration");
        // Every value is URL-encoded. DurationSeconds is sent only when Duration is given.
        String body = "Action=AssumeRoleWithSAML"
                + (!StringUtil.isEmpty(duration) ? "&DurationSeconds=" + StringUtil.urlEncode(duration, true) : "")
                + "&PrincipalArn=" + StringUtil.urlEncode(config.getAttr("PrincipalARN"), true)
                + "&RoleArn=" + StringUtil.urlEncode(config.getAttr("RoleARN"), true)
                + "&SAMLAssertion=" + StringUtil.urlEncode(config.getAttr("SamlAssertion"), true)
                + "&Version=2011-06-15";
        // Cleared after prepareSignedRequest, so the call goes out unsigned.
        request.setAuthorization(null);
        executeRequest(request, "POST", body, null, true);
    }
}
