package NorvaNo;

/**
 * Marks what can be stopped before it ends, such as a {@link RequestGuard}. Nothing in the tree
 * calls a member of it, so the interface has none.
 */
interface Abortable
{
}
