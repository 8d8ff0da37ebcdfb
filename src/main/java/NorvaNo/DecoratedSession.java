package NorvaNo;

/**
 * The first link of a decorated session chain: it marks each statement as started at the top of
 * the chain (the "ExecutedFromTopOfChain" property, which table scripts receive as an input) and
 * runs it on the rest of the chain through a {@link TopOfChainExecutor}.
 */
public class DecoratedSession extends SessionBase {

    public DecoratedSession(ConnectionBase connection, Session inner) {
        super(connection, inner);
    }

    @Override
    public Result execute(BulkCursor cursor, Parameters parameters, int options) throws Exception {
        // The options pass through withSessionOptions first, and every statement gets a new
        // TopOfChainExecutor over the next link.
        return new TopOfChainExecutor(connection, next).execute(cursor, parameters, withSessionOptions(options));
    }
}
