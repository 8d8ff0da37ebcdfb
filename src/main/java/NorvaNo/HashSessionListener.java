package NorvaNo;

/**
 * Receives the events of a {@link HashSessionWrapper}. The wrapper swaps two pairs on the way:
 * the engine's b(int) and a(int) arrive as {@link #a(int)} and {@link #b(int)}, its b(int, String)
 * and a(int, String) as {@link #a(int, String)} and {@link #b(int, String)}; its a_(String)
 * arrives as {@link #a(String)}.
 */
public interface HashSessionListener
{
    void a(String n, int i, String s);

    /**
     * Delivers the engine's b(int), not its a(int).
     */
    void a(int i);

    void a(int i, String s);

    void a(String s, String x);

    void a(int i, String s, int j);

    /**
     * Delivers the engine's a(int, String).
     */
    void b(int i, String s);

    void a(byte[] bytes, String text, String detail, String extra, boolean[] flags);

    void a(String text);

    /**
     * Delivers the engine's a(int).
     */
    void b(int v);

    void a(int i, long l, int k, byte[] v, boolean x);
}
