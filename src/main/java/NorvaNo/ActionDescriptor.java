package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * A named action an operation runs on its connection. "AuthURL" gives the OAuth authorization
 * URL of the connection (the GetOAuthAuthorizationURL procedure's work, see
 * {@link CloudOAuthOperation}).
 */
public class ActionDescriptor {
    private final String name;

    public ActionDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the action with the context; an unknown name is an error. */
    public void run(RSBContext context) throws RSBException {
        // The name is compared without case. The Operation attribute is set on the context's input
        // item itself, so it stays set after the call.
        if ("AuthURL".equalsIgnoreCase(name)) {
            context.getInputItem().setAttr("Operation", "GetOAuthAuthorizationURL");
            new CloudOAuthOperation().exec(context);
            return;
        }
        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.RSB, "Unknown action: " + name));
    }
}
