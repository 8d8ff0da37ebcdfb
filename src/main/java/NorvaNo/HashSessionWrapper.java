/*
 * Bridges a HashSessionEngine to an optional HashSessionListener. The wrapper registers itself as
 * the engine's callback object and relays each callback to the listener, doing nothing when no
 * listener is set. Construction builds the engine and applies a fixed list of defaults, including
 * "SHA256" for f and 60 for i, with applyingDefaults raised. The certificate setters and query
 * forward to the engine and rethrow its ZlibFormatException wrapped in RestRuntimeException.
 */
package NorvaNo;

public class HashSessionWrapper implements HashEngineCallbacks
{
    /**
     * Stays null if the engine constructor throws, because the constructor swallows that
     * exception.
     */
    private HashSessionEngine engine = null;
    private HashSessionListener listener = null;

    public HashSessionWrapper()
    {
        // The shorter constructors chain to the three-argument one, with a null listener and a
        // null opaque.
        this(null);
    }

    public HashSessionWrapper(HashSessionListener listener)
    {
        this(listener, null);
    }

    public HashSessionWrapper(HashSessionListener listener, Object opaque)
    {
        this.listener = listener;

        try
        {
            // A null opaque is replaced by the wrapper itself, so the engine's second argument is
            // never null.
            engine = new HashSessionEngine(this, (null == opaque) ? this : opaque);

            // The flag is cleared after the catch, so it is lowered even when a default setter
            // throws. Any setters after the one that threw are skipped.
            engine.applyingDefaults = true;
            engine.e(false);
            engine.a_(0);
            engine.f(false);
            engine.b("");
            engine.m(0);
            engine.l(1);
            engine.e("");
            engine.f("SHA256");
            engine.I(0);
            engine.c(3);
            engine.i(60);
            engine.c("");
        }
        catch (ZlibFormatException e) {}
        
        engine.applyingDefaults = false;
    }

    public void setCertificate(String certificate)
    {
        try
        {
            // The CertificateInfo constructor parses the string. A ZlibFormatException from it or
            // from the engine is rethrown wrapped in RestRuntimeException.
            engine.setCertificate(new CertificateInfo(certificate));
        }
        catch (ZlibFormatException ze)
        {
            throw new RestRuntimeException(ze);
        }
    }

    public void setCertificate(int storeType, String storePath, String password, String subject)
    {
        try
        {
            // Builds the certificate from a store type, path, password and subject instead of a
            // single string.
            engine.setCertificate(new CertificateInfo(storeType, storePath, password, subject));
        }
        catch (ZlibFormatException ze)
        {
            throw new RestRuntimeException(ze);
        }
    }

    public String query(String query)
    {
        try
        {
            // Returns the engine's value for the named setting.
            return engine.getSetting(query);
        }
        catch (ZlibFormatException ze)
        {
            throw new RestRuntimeException(ze);
        }
    }

    /**
     * Callback names and listener names do not line up one to one. b(int) goes to listener.a(int),
     * a(int,String) to listener.b(int,String), a_(String) to listener.a(String), and a(int) to
     * listener.b(int). Keep this mapping when editing.
     */
    @Override
    public void a(String n, int i, String s)
    {
        if (null != listener)
        {
            listener.a(n, i, s);
        }
    }

    @Override
    public void b(int i)
    {
        if (null != listener)
        {
            listener.a(i);
        }
    }

    @Override
    public void b(int i, String s)
    {
        if (null != listener)
        {
            listener.a(i, s);
        }
    }
    
    @Override
    public void a(String s, String x)
    {
        if (null != listener)
        {
            listener.a(s, x);
        }
    }
    
    @Override
    public void a(int i, String s, int j)
    {
        if (null != listener)
        {
            listener.a(i, s, j);
        }
    }

    @Override
    public void a(int i, String s)
    {
        if (null != listener)
        {
            listener.b(i, s);
        }
    }
    
    /**
     * flags is the caller's array itself, so values the listener writes into it are seen by the
     * caller.
     */
    @Override
    public void a(byte[] bytes, String text, String detail, String extra, boolean[] flags)
    {
        if (null != listener)
        {
            listener.a(bytes, text, detail, extra, flags);
        }
    }
    
    @Override
    public void a_(String text)
    {
        if (null != listener)
        {
            listener.a(text);
        }
    }
    
    @Override
    public void a(int v)
    {
        if (null != listener)
        {
            listener.b(v);
        }
    }
    
    @Override
    public void a(int i, long l, int k, byte[] v, boolean x)
    {
        if (null != listener)
        {
            listener.a(i, l, k, v, x);
        }
    }
}
