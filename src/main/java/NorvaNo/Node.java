package NorvaNo;

/**
 * One listable node of {@link SearchBuffers}. SearchBuffers only allocates its node arrays;
 * nothing in the tree reads or links the nodes, so the class has no members.
 */
class Node
{
}
