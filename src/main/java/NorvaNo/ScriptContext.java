package NorvaNo;

/**
 * The SQL dialect a statement is parsed for. Every statement node keeps the one it was parsed
 * with and hands it to the nodes it creates; cache dialects subclass it with their own type
 * mapping. The statements of the driver are parsed with {@link #DEFAULT}.
 */
public class ScriptContext {
    /** The driver's own dialect. */
    public static final ScriptContext DEFAULT = new ScriptContext();
}
