package NorvaNo;

/**
 * A request that a {@link RequestDecorator} wraps. The tree only passes requests along, so the
 * interface has no members.
 */
interface Request
{
}
