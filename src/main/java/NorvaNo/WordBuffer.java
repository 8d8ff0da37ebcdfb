package NorvaNo;

/**
 * A view on a byte array from a start index, as {@link BufferPair} keeps its input and output
 * buffers: {@link #load} points it at an array, {@link #copyFrom} takes another view's position.
 */
class WordBuffer
{
    private byte[] data = BaseValue.EMPTY_BYTES;
    private int start;

    /** Points the view at the array, from the given index. */
    void load(byte[] data, int start)
    {
        // A null array becomes the empty one, so data is never null.
        this.data = data == null ? BaseValue.EMPTY_BYTES : data;
        this.start = start;
    }

    /** Takes the array and start index of the other view. */
    void copyFrom(WordBuffer other)
    {
        // The array is shared, not copied: both views see the same bytes.
        this.data = other.data;
        this.start = other.start;
    }
}
