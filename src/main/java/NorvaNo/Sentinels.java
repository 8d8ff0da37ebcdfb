package NorvaNo;

/**
 * Marker objects of the row engine.
 */
public final class Sentinels {
    private Sentinels() {
    }

    /** The verdict of a {@link ValueCondition} that keeps a value. */
    public static final Object ACCEPTED = new Object() {
        @Override
        public String toString() {
            // The marker is compared by identity; the name shows only when it is printed.
            return "ACCEPTED";
        }
    };
}
