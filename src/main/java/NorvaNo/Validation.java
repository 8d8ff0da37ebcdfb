package NorvaNo;

/**
 * Checks of the row engine's invariants.
 */
final class Validation {
    private Validation() {
    }

    /** Fails with the message when the condition does not hold. */
    static void check(boolean condition, String message) {
        if (!condition) {
            // An unchecked exception, so callers declare nothing.
            throw new IllegalStateException(message);
        }
    }
}
