package NorvaNo;

/**
 * A request wrapping another one, which it stands for while it is active (see
 * {@link RequestGuard}).
 */
abstract class RequestDecorator implements Request
{
    /**
     * Private and fixed when the decorator is made; subclasses cannot reach it.
     */
    private final Request request;

    protected RequestDecorator(Request request)
    {
        this.request = request;
    }

    /** Whether the decorator currently stands for the wrapped request. */
    protected abstract boolean isActive();
}
