package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Base of the operations that work on the connection as a whole rather than on the rows of one
 * request (CreateSchema, the authorization URL): {@link #prepare(RSBContext)} keeps the context
 * and the connection it runs on.
 */
public abstract class BaseOperation implements RSBOperation {
    protected RSBContext context;
    protected ConnectionBase connection;

    /** Keeps the context and its connection; an operation run outside a connection is an error. */
    protected void prepare(RSBContext context) throws RSBException {
        this.context = context;
        Object conn = context.getObject("connection");
        // instanceof is false for null, so a missing entry and one of another type both throw.
        if (!(conn instanceof ConnectionBase)) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB,
                    "The operation must run on a connection: the context has none."));
        }
        this.connection = (ConnectionBase) conn;
    }

    @Override
    public String info() {
        return "";
    }

    /** Runs a named action of the connection with the context (see {@link ActionDescriptor}). */
    protected void runAction(RSBContext context, ActionDescriptor action) throws RSBException {
        // Runs first so the fields are set, and throws before the action when the context has no
        // connection.
        prepare(context);
        action.run(context);
    }
}
