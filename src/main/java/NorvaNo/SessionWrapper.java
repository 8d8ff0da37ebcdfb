/*
 * Relays callbacks from a SessionEngine to an optional SessionListener, with the wrapper itself
 * registered as the engine's callback target. Each relay does nothing when the listener is null.
 * The constructor creates the engine and, with applyingDefaults set, applies six defaults such as
 * e(false), G("") and i(60), swallowing any ZlibFormatException. Certificate setup and setting
 * lookups go straight to the engine, and its ZlibFormatException is rethrown inside a
 * RestRuntimeException.
 */
package NorvaNo;

public class SessionWrapper implements EngineCallbacks
{
    /**
     * Null if the engine constructor throws, because that exception is caught in the constructor.
     */
    private SessionEngine engine = null;
    private SessionListener listener = null;

    public SessionWrapper()
    {
        // The shorter constructors chain to the three-argument one, with null for each missing
        // argument.
        this(null);
    }

    public SessionWrapper(SessionListener listener)
    {
        this(listener, null);
    }

    public SessionWrapper(SessionListener listener, Object opaque)
    {
        this.listener = listener;

        try
        {
            // When no opaque object is given, the wrapper passes itself in that position as well.
            engine = new SessionEngine(this, (null == opaque) ? this : opaque);

            engine.applyingDefaults = true;
            engine.e(false);
            engine.s(false);
            engine.f_(0);
            engine.G("");
            engine.b(0);
            engine.i(60);
        }
        catch (ZlibFormatException e) {}
        
        // Lowered after the catch, so it is reset whether or not a default setter threw. Setters
        // after one that throws are not applied.
        engine.applyingDefaults = false;
    }

    public void setCertificate(String certificate)
    {
        try
        {
            // CertificateInfo parses the string. A ZlibFormatException there or in the engine
            // surfaces as RestRuntimeException.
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
            // Looks up a named engine setting and returns it as text.
            return engine.getSetting(query);
        }
        catch (ZlibFormatException ze)
        {
            throw new RestRuntimeException(ze);
        }
    }

    /**
     * Every callback keeps its own name on the listener except a_(String), which is relayed to
     * listener.a(String).
     */
    @Override
    public void a(boolean v)
    {
        if (null != listener)
        {
            listener.a(v);
        }
    }

    @Override
    public void a(boolean[] v)
    {
        if (null != listener)
        {
            listener.a(v);
        }
    }

    @Override
    public void a(int i, String s)
    {
        if (null != listener)
        {
            listener.a(i, s);
        }
    }

    @Override
    public void a(String n, int i, String s)
    {
        if (null != listener)
        {
            listener.a(n, i, s);
        }
    }

    @Override
    public void b(int i, String s)
    {
        if (null != listener)
        {
            listener.b(i, s);
        }
    }

    @Override
    public void a()
    {
        if (null != listener)
        {
            listener.a();
        }
    }
    
    @Override
    public void c(int i, String s)
    {
        if (null != listener)
        {
            listener.c(i, s);
        }
    }
    
    @Override
    public void a(int v, String n, String x)
    {
        if (null != listener)
        {
            listener.a(v, n, x);
        }
    }
    
    /**
     * flags is the caller's array, so values the listener writes into it are seen by the caller.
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
    public void b()
    {
        if (null != listener)
        {
            listener.b();
        }
    }
    
    /**
     * The wrapper hands on the same array reference it received.
     */
    @Override
    public void a(long v, byte[] bytes)
    {
        if (null != listener)
        {
            listener.a(v, bytes);
        }
    }
}
