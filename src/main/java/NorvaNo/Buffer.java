package NorvaNo;

/**
 * One slot buffer of {@link RequestSlots}. RequestSlots only creates four of them; nothing in
 * the tree reads or writes them, so the class has no members.
 */
class Buffer
{
}
