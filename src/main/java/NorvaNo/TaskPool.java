/*
 * Runs each submitted task on a fixed pool of daemon threads. Every task is bracketed by listener
 * calls: onItem first, then onItemDone on success or onItemError with the thrown Exception.
 */
package NorvaNo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks ({@link Visitable}) on up to maxThreads threads and tells the listener when each
 * starts, ends, or fails (with its error).
 */
public class TaskPool {
    /**
     * Numbers each pool so that thread names stay distinct across pools, as in TaskPool-2-1.
     */
    private static final AtomicInteger POOLS = new AtomicInteger();

    private final TransferListener listener;
    private final ExecutorService executor;
    /**
     * One marker is shared by every task of this pool and passed to both the task and the
     * listener.
     */
    private final StatementMarker marker = new StatementMarker() {
    };

    public TaskPool(TransferListener listener, int maxThreads) {
        this.listener = listener;
        final int pool = POOLS.incrementAndGet();
        final AtomicInteger count = new AtomicInteger();
        // Keeps at least one thread when maxThreads is zero or negative.
        this.executor = Executors.newFixedThreadPool(Math.max(1, maxThreads), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TaskPool-" + pool + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM running once other threads end.
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void submit(final Visitable task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                listener.onItem(marker, task);
                try {
                    task.accept(marker);
                    // Reached only when accept returns without throwing.
                    listener.onItemDone(marker, task);
                } catch (Exception e) {
                    listener.onItemError(marker, task, e);
                }
            }
        });
    }

    /** Lets the running tasks end and takes no more. */
    public void shutdown() {
        executor.shutdown();
    }
}
