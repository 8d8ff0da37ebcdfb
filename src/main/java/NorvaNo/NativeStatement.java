package NorvaNo;

/**
 * Represents a statement that is specific to the underlying data store.
 */
public class NativeStatement extends ClauseBase {

    /**
     * The native code directly passed to the underlying system.
     */
    private String nativeCode;

    /**
     * Initialize an NativeStatement
     */
    public NativeStatement(ScriptContext context) {
        super(context);
    }

    /**
     * Initialize an NativeStatement
     */
    public NativeStatement(Parser cursor, ScriptContext context) throws Exception {
        super(context);

        cursor.setSort("NativeExecute");

        // The whole native text is read as a single raw token. An empty token means nothing
        // followed the keyword.
        Token token = cursor.readRawToken();

        if (token.isEmpty()) {
            throw ExceptionHelper.create("Expected a native statement after 'NativeExecute', but statement ended prematurely.");
        }

        nativeCode = token.text;

        Token pendingToken = cursor.readNext();
        // After the native text, only the end of input or an empty token is accepted.
        if (!cursor.isEnd() && !pendingToken.equals(Token.EMPTY)) {
            throw ExceptionHelper.create("Unexpected token encountered: [{0}].", pendingToken.text);
        }
    }

    /**
     * Gets the native code directly passed to the underlying system.
     *
     * @return System-specific native code
     */
    public String getNativeCode() {
        return nativeCode;
    }

    /**
     * Execute an NativeStatement
     */
    @Override
    public void process(ScriptVisitor visitor) throws Exception {
        //	Do nothing
    }



    @Override
    public Object clone() {
        // Created with a null context; copyFrom then fills in the base state and the native code.
        NativeStatement cloneNativeStatement = new NativeStatement(null);
        cloneNativeStatement.copyFrom(this);
        return cloneNativeStatement;
    }

    @Override
    protected void copyFrom(ClauseBase src) {

        super.copyFrom(src);

        //copy data member

        nativeCode = ((NativeStatement)src).getNativeCode();

    }
}
