package NorvaNo;

/**
 * Receives the events of a {@link SessionWrapper}: those of {@link EngineCallbacks}, with the
 * engine's a_(String) arriving as {@link #a(String)}.
 */
public interface SessionListener
{
    void a(boolean v);

    void a(boolean[] v);

    void a(int i, String s);

    void a(String n, int i, String s);

    void b(int i, String s);

    void a();

    void c(int i, String s);

    void a(int v, String n, String x);

    void a(byte[] bytes, String text, String detail, String extra, boolean[] flags);

    /**
     * The engine's a_(String) event. The names differ, so match the two by argument type.
     */
    void a(String text);

    void b();

    void a(long v, byte[] bytes);
}
