package NorvaNo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the hashing session component behind a {@link HashSessionWrapper}: flags,
 * numbers and texts set through short-named setters (e(boolean): the active flag; f(String): the
 * hash algorithm, SHA256 by default; i: the timeout in seconds, 60 by default), and the
 * certificate it works with. Each setting can be read back as text by the name of its setter
 * (with its argument kind for the overloaded ones: "e", "eText", "f", "fText", "c", "cText")
 * with {@link #getSetting(String)}. While active, the settings cannot change, except while {@link #applyingDefaults}
 * (the defaults are being applied) is raised.
 */
public class HashSessionEngine
{
    /** Raised while the defaults are applied. */
    public boolean applyingDefaults;

    private final HashEngineCallbacks owner;
    private final Object opaque;
    private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
    private boolean active;
    private CertificateInfo certificate;

    public HashSessionEngine(HashEngineCallbacks owner, Object opaque)
    {
        this.owner = owner;
        this.opaque = opaque;
    }

    /**
     * Every setter but e(boolean) stores through here, so the active check runs before the store
     * and a refused value leaves the old one in place.
     */
    private void set(String name, Object value) throws ZlibFormatException
    {
        if (active && !applyingDefaults)
            throw new ZlibFormatException(101, "Cannot change " + name + " while the session is active.");
        settings.put(name, value);
    }

    /** Makes the session active or inactive. */
    public void e(boolean value) throws ZlibFormatException
    {
        // Written directly, not through set, so an active session can still be switched off.
        // Through set it could never leave the active state.
        active = value;
        settings.put("e", value);
    }

    public void e(String value) throws ZlibFormatException
    {
        set("eText", value);
    }

    public void a_(int value) throws ZlibFormatException
    {
        set("a_", value);
    }

    public void f(boolean value) throws ZlibFormatException
    {
        set("f", value);
    }

    /** The hash algorithm, by its name (SHA256 ...); it cannot be empty. */
    public void f(String value) throws ZlibFormatException
    {
        // Checked before set, so an empty name is refused with 102 even while inactive, and ahead
        // of the 101 check while active.
        if (value == null || value.isEmpty())
            throw new ZlibFormatException(102, "The hash algorithm cannot be empty.");
        set("fText", value);
    }

    public void b(String value) throws ZlibFormatException
    {
        set("b", value);
    }

    public void m(int value) throws ZlibFormatException
    {
        set("m", value);
    }

    public void l(int value) throws ZlibFormatException
    {
        set("l", value);
    }

    public void I(int value) throws ZlibFormatException
    {
        set("I", value);
    }

    public void c(int value) throws ZlibFormatException
    {
        set("c", value);
    }

    public void c(String value) throws ZlibFormatException
    {
        set("cText", value);
    }

    /** The timeout in seconds; it cannot be negative. */
    public void i(int value) throws ZlibFormatException
    {
        if (value < 0)
            throw new ZlibFormatException(102, "The timeout cannot be negative.");
        set("i", value);
    }

    /** Sets the certificate the session works with. */
    public void setCertificate(CertificateInfo value) throws ZlibFormatException
    {
        // Same rule as set, but the certificate is kept apart from the settings, so getSetting
        // cannot read it back.
        if (active && !applyingDefaults)
            throw new ZlibFormatException(101, "Cannot change the certificate while the session is active.");
        certificate = value;
    }

    /**
     * The setting of the setter's name as text (the name as written: "i" and "I" are two
     * settings); an unknown name is refused.
     */
    public String getSetting(String name) throws ZlibFormatException
    {
        // Only names a setter has stored are known, so a setting never set is refused with 201. A
        // stored null reads back as "null".
        if (settings.containsKey(name))
            return String.valueOf(settings.get(name));
        throw new ZlibFormatException(201, "Unknown configuration setting: " + name + ".");
    }
}
