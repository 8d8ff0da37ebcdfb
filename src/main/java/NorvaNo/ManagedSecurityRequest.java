package NorvaNo;

/**
 * A SharePoint request about users, groups and permissions; it is sent with the
 * UseManagedSecurityAPI and SynchronizeEvents settings.
 */
public class ManagedSecurityRequest extends SharePointRequest {
}
