package NorvaNo;

/**
 * The slot index of {@link SearchBuffers}, made for a given number of slots.
 */
class SlotIndex
{
    private final int size;

    SlotIndex(int size)
    {
        // Only negatives are rejected; zero slots is allowed.
        if (size < 0) {
            throw new IllegalArgumentException("size: " + size);
        }
        this.size = size;
    }
}
