package NorvaNo;

/**
 * The base of the nodes of an element tree ({@link ExtendedBase}). Nothing in the tree calls a
 * member of it, so it has none.
 */
class ElementBase
{
}
