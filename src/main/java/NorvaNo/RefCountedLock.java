package NorvaNo;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock shared under a name, with a count of its holders: {@link #retain()} when a
 * holder takes it from the shared map, {@link #release()} when it gives it back, so the map can
 * drop the lock once the count is 0 (see {@link LockedCacheMap}).
 */
class RefCountedLock extends ReentrantReadWriteLock {
    /**
     * Guarded by this object's monitor, apart from the read/write lock's own state.
     */
    private int holders;

    /** Counts one more holder; returns the new count. */
    public synchronized int retain() {
        return ++holders;
    }

    /** Counts one holder less; returns the new count (0 when nobody holds it any more). */
    public synchronized int release() {
        // The count never goes below 0, so an extra release returns 0 again instead of a negative
        // count.
        if (holders > 0) {
            holders--;
        }
        return holders;
    }
}
