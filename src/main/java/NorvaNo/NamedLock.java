package NorvaNo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import rssbus.RSBException;

/**
 * A read/write lock that every user of the same name shares within the process (the lock of a
 * system, see {@link ModeAwareLock} mode 1). Acquiring waits at most the timeout in milliseconds;
 * a failure is thrown and kept as the last error.
 */
class NamedLock {
    private static final LockedCacheMap LOCKS = new LockedCacheMap();

    private final String name;
    private RSBException lastError;

    public NamedLock(String name) {
        this.name = name == null ? "" : name;
    }

    public void acquireRead(int timeout) throws RSBException {
        acquire(false, timeout);
    }

    public void releaseRead() throws RSBException {
        release(false);
    }

    public void acquireWrite(int timeout) throws RSBException {
        acquire(true, timeout);
    }

    public void releaseWrite() throws RSBException {
        release(true);
    }

    public RSBException getLastError() {
        return lastError;
    }

    private void acquire(boolean write, int timeout) throws RSBException {
        RefCountedLock shared = LOCKS.acquire(name);
        Lock lock = write ? shared.writeLock() : shared.readLock();
        boolean locked = false;
        try {
            locked = lock.tryLock(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            LOCKS.release(name);
            lastError = new RSBException("NamedLock", "Could not acquire the " + (write ? "write" : "read")
                + " lock of " + name + " within " + timeout + " ms.");
            throw lastError;
        }
        lastError = null;
    }

    private void release(boolean write) throws RSBException {
        RefCountedLock shared = LOCKS.acquire(name);
        // the look-up above counted one holder more
        LOCKS.release(name);
        try {
            (write ? shared.writeLock() : shared.readLock()).unlock();
        } catch (IllegalMonitorStateException e) {
            lastError = new RSBException("NamedLock", "The " + (write ? "write" : "read") + " lock of " + name
                + " is not held.");
            throw lastError;
        }
        // the hold taken in acquire
        LOCKS.release(name);
    }
}
