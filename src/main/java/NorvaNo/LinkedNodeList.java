/*
 * Linked list of LinkedNode values that keeps head, tail and a count, and makes itself the parent
 * of every node it adds. Nodes are linked through their next and previous pointers, and the list
 * itself is also a LinkedNode.
 */
package NorvaNo;

class LinkedNodeList extends LinkedNode
{
    private LinkedNode head = null;
    private LinkedNode tail = null;
    private int count = 0;

    @Override
    public int getCount()
    {
        return this.count;
    }

    @Override
    public LinkedNode getHead()
    {
        return this.head;
    }

    @Override
    public LinkedNode getTail()
    {
        return this.tail;
    }

    @Override
    public int getKind()
    {
        return 0;
    }

    @Override
    public void append(LinkedNode node)
    {
        node.setParent(this);
        // Going through insertAfter with the tail gives both cases: an empty list gets the node as
        // head and tail, otherwise it becomes the new tail.
        this.insertAfter(this.tail, node);
    }

    @Override
    public void insert(LinkedNode newNode, int priority)
    {
        newNode.setParent(this);

        // Priority 1 replaces the whole list with this single node and resets count to 1; any
        // other priority puts the node in front of the head.
        if (priority == 1) {
            this.tail = newNode;
            this.head = newNode;
            this.count = 1;
        } else {
            this.appendNode(newNode);
        }
    }

    private void insertAfter(LinkedNode current, LinkedNode newNode)
    {
        // Count rises before either branch, so each call adds one. For example, appending A then B
        // gives count 2 with A as head and B as tail.
        this.count++;

        // the list is empty or there is no node to insert after, so put the node at the head
        if ((null == this.head) || (null == this.tail) || (null == current)) {
            this.appendNode(newNode);
            return;
        }

        LinkedNode afterCurrent = current.getNext();

        newNode.setNext(afterCurrent);
        current.setNext(newNode);

        // Only when current was the last node does the new node become the tail.
        if (null == afterCurrent) {
            this.tail = newNode;
        }
    }

    /**
     * Adds the node at the front; on an empty list it becomes both head and tail with no
     * neighbours.
     */
    private void appendNode(LinkedNode newNode)
    {
        LinkedNode head = this.head;

        // it's empty, so the node becomes both head and tail
        if (null == head) {
            this.tail = newNode;
            this.head = newNode;
            newNode.setPrevious((LinkedNode) null);
            newNode.setNext((LinkedNode) null);
            return;
        }

        // put this node in front of the head
        newNode.setNext(head);
        newNode.setPrevious((LinkedNode) null);
        head.setPrevious(newNode);
        this.head = newNode;
    }
}
