package NorvaNo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The handler of a proxy that hands each call to the object it wraps. Subclasses that add
 * behaviour around the call ({@link RetryingProxyHandler}) override
 * {@link #invoke(Object, Object[])}, which runs the method of the call being handled.
 */
public class DelegatingHandler implements InvocationHandler {
    protected final Object target;
    /**
     * Per thread, the method of the call in progress, read by the two-argument invoke.
     */
    private final ThreadLocal<Method> current = new ThreadLocal<Method>();

    public DelegatingHandler(Object target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Restored afterwards so a nested call on the same thread does not lose the outer call's
        // method.
        Method outer = current.get();
        current.set(method);
        try {
            return invoke(proxy, args);
        } finally {
            current.set(outer);
        }
    }

    /** Runs the method of the call being handled on the wrapped object; its own error is thrown. */
    public Object invoke(Object proxy, Object[] args) throws Throwable {
        try {
            return current.get().invoke(target, args);
        } catch (InvocationTargetException e) {
            // Throws the wrapped object's own exception rather than the reflection wrapper.
            throw e.getCause();
        }
    }
}
