package NorvaNo;

/**
 * The events a {@link HashSessionEngine} reports to its owner (the {@link HashSessionWrapper}),
 * which passes each on to its {@link HashSessionListener}. The members keep the short names the
 * wrapper implements.
 */
public interface HashEngineCallbacks
{
    void a(String n, int i, String s);

    void b(int i);

    void b(int i, String s);

    void a(String s, String x);

    void a(int i, String s, int j);

    void a(int i, String s);

    void a(byte[] bytes, String text, String detail, String extra, boolean[] flags);

    void a_(String text);

    void a(int v);

    void a(int i, long l, int k, byte[] v, boolean x);
}
