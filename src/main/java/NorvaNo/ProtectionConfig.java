package NorvaNo;

/**
 * How local files are protected: whether protection is on, and the AES keys (16, 24 or 32 bytes)
 * of the two protection levels, 0 (primary) and 1 (secondary). See ProtectedFiles.
 */
public class ProtectionConfig
{
    public final boolean protectionEnabled;
    /**
     * The key arrays are kept as given, not copied, so changes by the caller show here.
     */
    public final byte[] primaryKey;
    public final byte[] secondaryKey;

    public ProtectionConfig(boolean protectionEnabled, byte[] primaryKey, byte[] secondaryKey)
    {
        this.protectionEnabled = protectionEnabled;
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
    }
}
