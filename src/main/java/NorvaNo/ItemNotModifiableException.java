package NorvaNo;

// Thrown when an attempt is made to modify an immutable item.
class ItemNotModifiableException extends rssbus.RSBException {
    /**
     * Always reports under rsb:item with a fixed message.
     */
    public ItemNotModifiableException() {
        super("rsb:item", "This item cannot be modified.");
    }
}
