package NorvaNo;

/**
 * The events a {@link SessionEngine} reports to its owner (the {@link SessionWrapper}), which
 * passes each on to its {@link SessionListener}. The members keep the short names the wrapper
 * implements.
 */
public interface EngineCallbacks
{
    /**
     * The overloads share names and differ only in parameters, so changing a parameter list can
     * make a call resolve to another member.
     */
    void a(boolean v);

    void a(boolean[] v);

    void a(int i, String s);

    void a(String n, int i, String s);

    void b(int i, String s);

    void a();

    void c(int i, String s);

    void a(int v, String n, String x);

    void a(byte[] bytes, String text, String detail, String extra, boolean[] flags);

    void a_(String text);

    void b();

    void a(long v, byte[] bytes);
}
