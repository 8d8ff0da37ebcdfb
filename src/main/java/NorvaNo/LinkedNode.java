package NorvaNo;

/**
 * A node of a doubly linked chain that may itself hold a chain of nodes (see
 * {@link LinkedNodeList}): each node knows its parent and its next and previous sibling; a
 * holding node gives its count, head and tail and takes new nodes.
 */
abstract class LinkedNode
{
    private LinkedNode parent;
    private LinkedNode next;
    private LinkedNode previous;

    /** The kind of node (0 for a list). */
    public abstract int getKind();

    /** The number of nodes held. */
    public abstract int getCount();

    public abstract LinkedNode getHead();

    public abstract LinkedNode getTail();

    /** Adds the node to those held. */
    public abstract void append(LinkedNode node);

    /** Adds the node to those held; priority 1 makes it the only one. */
    public abstract void insert(LinkedNode node, int priority);

    public LinkedNode getParent()
    {
        return parent;
    }

    public void setParent(LinkedNode parent)
    {
        this.parent = parent;
    }

    public LinkedNode getNext()
    {
        return next;
    }

    public void setNext(LinkedNode next)
    {
        this.next = next;
    }

    public LinkedNode getPrevious()
    {
        return previous;
    }

    public void setPrevious(LinkedNode previous)
    {
        this.previous = previous;
    }
}
