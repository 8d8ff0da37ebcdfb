package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBOperation;

/**
 * The base of the operations that hand a request on to the provider of the connection's format
 * (JSON, XML or CSV): it keeps the context, a writable copy of the input item for the provider
 * operation, and the format, and it creates operations by their script names.
 */
public class RestOperationFactory {
    protected RSBContext context;
    /** A writable copy of the operation's input, passed on to the provider operation. */
    protected RSBItem item;
    /** The connection's Format in upper case: JSON (the default), XML or CSV. */
    protected String format = "JSON";

    protected void initialize(RSBContext context) throws RSBException {
        this.context = context;
        this.item = context.createItem();
        // The provider operation gets its own writable item, so what it changes stays off the
        // context's input item.
        StringUtil.copyAttributes(context.getInputItem(), this.item, false);
        ConnectionBase connection = (ConnectionBase) context.getObject("connection");
        String f = connection == null ? null : connection.getProperty("Format");
        // The connection's Format wins. The input's "format" attribute is read only when there is
        // no connection object or its Format is empty.
        if (StringUtil.isNullOrEmpty(f)) {
            f = item.getAttr("format");
        }
        // Trimmed and upper-cased, so " json " and "Json" both give "JSON". An empty value gives
        // "JSON".
        this.format = StringUtil.isNullOrEmpty(f) ? "JSON" : f.trim().toUpperCase();
    }

    /**
     * A new instance of the operation a script names ("jsonproviderGet" is the entry
     * RSSBUS.JSONPROVIDEROPS.GET of {@link ConnectorFactory#operationClasses}); an operation the
     * table does not have is an error.
     */
    protected RSBOperation createOperation(String name) throws RSBException {
        Class c = BuiltinOperations.classFor(name);
        if (c == null) {
            // The message adds the table key only when the name maps to one.
            throw new RSBException("rsb:load_operation", "The operation '" + name + "' is not available"
                    + (BuiltinOperations.keyOf(name) == null ? "." : " (no entry " + BuiltinOperations.keyOf(name) + ")."));
        }
        try {
            return (RSBOperation) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RSBException("rsb:load_operation", "Unable to instantiate class " + c.getName() + " for the operation '" + name + "'. " + e.getMessage(), e);
        }
    }
}
