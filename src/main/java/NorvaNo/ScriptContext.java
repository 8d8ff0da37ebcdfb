package NorvaNo;

/**
 * The SQL dialect a statement is parsed for and written back in. Every statement node keeps the
 * one it was parsed with and hands it to the nodes it creates; cache dialects subclass it. The
 * statements of the driver are parsed with {@link #DEFAULT}.
 */
public class ScriptContext {
    /** The driver's own dialect. */
    public static final ScriptContext DEFAULT = new ScriptContext();

    /**
     * How the dialect writes a parameter: a pattern in which {0} stands for the parameter's name
     * (for example "@{0}" or ":{0}"), or null for a plain ?.
     */
    public String getParameterPrefix() {
        // The base dialect writes plain ? parameters; dialects that name their parameters override
        // this with a pattern.
        return null;
    }
}
