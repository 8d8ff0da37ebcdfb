package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBOperation;

/**
 * The base of the operations that get an OAuth token for a cloud service: the context the
 * operation runs in.
 */
public abstract class BaseOAuthOperation implements RSBOperation {
    /** The context of the running operation, set by exec. */
    protected RSBContext context;
}
