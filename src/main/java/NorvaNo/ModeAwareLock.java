/*
 * Offers read and write lock calls that each dispatch on mode to one of two backends. Callers pair
 * each acquire with the matching release of the same kind.
 */
package NorvaNo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rssbus.RSBException;

public class ModeAwareLock {
    private int mode;
    private NamedLock lockManager;
    private Lock readLock = null;
    private Lock writeLock = null;

    public ModeAwareLock() {
        this(0, null);
    }

    // Mode 1 uses a named lock; any other mode uses an in-process read/write lock.
    public ModeAwareLock(int mode, String system) {
        this.mode = mode;
        if (this.mode == 1) lockManager = new NamedLock(system);
        else {
            ReadWriteLock rwl = new ReentrantReadWriteLock();
            readLock = rwl.readLock();
            writeLock = rwl.writeLock();
        }
    }

    public void acquireReadLock() throws RSBException {
        acquireReadLock(1000);
    }

    /**
     * The timeout reaches only the named lock; the in-process lock blocks until it is granted.
     */
    public void acquireReadLock(int timeout) throws RSBException {
        if (mode == 1) lockManager.acquireRead(timeout);
        else readLock.lock();
    }

    public void releaseReadLock() throws RSBException {
        // In-process unlock by a thread that does not hold the lock throws
        // IllegalMonitorStateException.
        if (mode == 1) lockManager.releaseRead();
        else readLock.unlock();
    }

    public void acquireWriteLock() throws RSBException {
        acquireWriteLock(1000);
    }

    public void acquireWriteLock(int timeout) throws RSBException {
        if (mode == 1) lockManager.acquireWrite(timeout);
        else writeLock.lock();
    }

    public void releaseWriteLock() throws RSBException {
        if (mode == 1) lockManager.releaseWrite();
        else writeLock.unlock();
    }

    public RSBException getLastError() {
        // Outside mode 1 there is no error record, so this returns null.
        if ((mode == 1) && (lockManager != null)) return lockManager.getLastError();
        else return null;
    }
}
