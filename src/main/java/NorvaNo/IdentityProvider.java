package NorvaNo;

/**
 * The identity providers whose SAML assertion can be exchanged for AWS credentials; NONE when the
 * connection uses none.
 */
public enum IdentityProvider {
    /**
     * resolve returns NONE for any AuthScheme it does not recognise.
     */
    NONE,
    OKTA,
    ADFS,
    AZURE_AD,
    PING_FEDERATE
}
