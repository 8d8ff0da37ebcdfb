package NorvaNo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the session component behind a {@link SessionWrapper}: flags and numbers set
 * through short-named setters (e: the active flag; i: the timeout in seconds, 60 by default),
 * and the certificate it works with. Each setting can be read back as text by the name of its
 * setter with {@link #getSetting(String)}. While active, the settings cannot change, except while
 * {@link #applyingDefaults} (the defaults are being applied) is raised.
 */
public class SessionEngine
{
    /** Raised while the defaults are applied. */
    public boolean applyingDefaults;

    private final EngineCallbacks owner;
    private final Object opaque;
    private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
    /**
     * While set, every setter except e and the applyingDefaults path is refused.
     */
    private boolean active;
    private CertificateInfo certificate;

    public SessionEngine(EngineCallbacks owner, Object opaque)
    {
        this.owner = owner;
        this.opaque = opaque;
    }

    /**
     * Refused with code 101 while active, unless applyingDefaults is raised.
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
        // Never refused, so a session can always be deactivated. It is stored so that
        // getSetting("e") reads it.
        active = value;
        settings.put("e", value);
    }

    public void s(boolean value) throws ZlibFormatException
    {
        set("s", value);
    }

    public void f_(int value) throws ZlibFormatException
    {
        set("f_", value);
    }

    public void G(String value) throws ZlibFormatException
    {
        set("G", value);
    }

    public void b(int value) throws ZlibFormatException
    {
        set("b", value);
    }

    /** The timeout in seconds; it cannot be negative. */
    public void i(int value) throws ZlibFormatException
    {
        // The sign check comes before the active check, so -1 gives 102 even while active.
        if (value < 0)
            throw new ZlibFormatException(102, "The timeout cannot be negative.");
        set("i", value);
    }

    /** Sets the certificate the session works with. */
    public void setCertificate(CertificateInfo value) throws ZlibFormatException
    {
        // The certificate is kept outside the settings map, so getSetting cannot read it back.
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
        // Only names set since construction are found, and a setter never called reads as unknown
        // (201). A stored null reads as "null".
        if (settings.containsKey(name))
            return String.valueOf(settings.get(name));
        throw new ZlibFormatException(201, "Unknown configuration setting: " + name + ".");
    }
}
