package NorvaNo;

/**
 * A task watched by a timeout: {@link #reset()} starts the wait again and
 * {@link #getTimeout()} gives the time allowed in milliseconds (-1 for none). What runs when the
 * time is up is the action given at construction (null for none).
 */
abstract class TimeoutTask {
    /**
     * May be null when nothing should run once the time is up.
     */
    protected final Runnable action;

    protected TimeoutTask(Runnable action) {
        this.action = action;
    }

    public abstract void reset();

    /**
     * Milliseconds; -1 means no timeout.
     */
    public abstract long getTimeout();
}
