package NorvaNo;

/**
 * The work a {@link RequestGuard} watches: done once it has finished.
 */
interface RequestTask
{
    /**
     * True once the work has finished; nothing here tells how it ended.
     */
    boolean isDone();
}
