package NorvaNo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of an object found by name and parameter types, each registered in a numbered
 * slot, so code can call an object whose class it does not know at compile time.
 */
public class MethodProxy {
	private final Object target;
	/**
	 * The slot count is fixed; a slot outside it throws ArrayIndexOutOfBoundsException.
	 */
	private final Method[] methods;

	public MethodProxy(Object target, int slots) {
		this.target = target;
		this.methods = new Method[slots];
	}

	/** Finds the public method of the target with the name and parameter types. */
	public void register(int slot, String name, Class[] parameterTypes) throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included, with exactly these
		// parameter types.
		methods[slot] = target.getClass().getMethod(name, parameterTypes);
	}

	/** Calls the method of the slot; an exception it throws is rethrown as it is. */
	public Object invoke(int slot, Object... args) throws Exception {
		Method m = methods[slot];
		if (m == null) {
			throw new IllegalStateException("No method is registered in slot " + slot + ".");
		}
		try {
			// The args are the method's arguments and must fit the registered parameter types.
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// Unwraps so callers see the method's own exception; an Error stays wrapped in the
			// InvocationTargetException.
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw ex;
		}
	}
}
