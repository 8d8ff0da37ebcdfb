package NorvaNo;

import java.util.Map;

/**
 * The outcome of a call made through a proxy object.
 */
public final class ProxyResult {
	/**
	 * Not instantiated; the class only groups Outcome and its implementations.
	 */
	private ProxyResult() {
	}

	/** What a call gave back. */
	public interface Outcome {
		boolean isSuccess();

		Map getValues();
	}

	/** A call that returned the given values. */
	public static final class Success implements Outcome {
		private final Map values;

		public Success(Map values) {
			this.values = values;
		}

		@Override
		public boolean isSuccess() {
			return true;
		}

		@Override
		public Map getValues() {
			// The map given to the constructor, as stored.
			return values;
		}
	}
}
