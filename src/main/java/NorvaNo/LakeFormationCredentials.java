package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;

/**
 * The temporary keys of a role assumed with a SAML assertion through Lake Formation
 * (AssumeDecoratedRoleWithSAML), so that the keys carry the Lake Formation permissions. The call
 * is not signed; its JSON answer holds AccessKeyId, SecretAccessKey, SessionToken and Expiration.
 */
public class LakeFormationCredentials extends StsCredentialsBase {

    @Override
    public void configure(Connection2 connection, RSBItem config) throws RSBException {
        // This sets up the request from the connection and config. The steps below then override
        // its URL, content types and authorization.
        prepareSignedRequest(connection, config);
        // When no region is set, the default region's domain is used.
        request.setUrl("https://lakeformation." + RegionUtils.toDomain(StringUtil.defaultIfEmpty(region, RegionUtils.DEFAULT.getRegion()))
                + "/AssumeDecoratedRoleWithSAML");
        request.setAccept("application/json");
        request.setContentType("application/json");
        // The authorization is cleared because this call goes unsigned.
        request.setAuthorization(null);

        XPathBuilder body = new XPathBuilder();
        // The body is written as compact JSON.
        body.setPretty(false);
        body.addValue("/json/SAMLAssertion", config.getAttr("SamlAssertion"), XmlConstants.TYPE_STRING);
        body.addValue("/json/RoleArn", config.getAttr("RoleARN"), XmlConstants.TYPE_STRING);
        body.addValue("/json/PrincipalArn", config.getAttr("PrincipalARN"), XmlConstants.TYPE_STRING);
        // DurationSeconds is sent only when Duration is given. It is written as a JSON number, so
        // the text must be numeric.
        if (!StringUtil.isEmpty(config.getAttr("Duration"))) {
            body.addValue("/json/DurationSeconds", config.getAttr("Duration"), XmlConstants.TYPE_NUMBER);
        }
        executeRequest(request, "POST", body.toString(), null, true);
    }
}
