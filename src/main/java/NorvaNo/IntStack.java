package NorvaNo;

/**
 * A simple int stack (based on an array).
 */
class IntStack {

    // Count of Elements
    private int count;

    // Capacity
    private int capacity;

    // The array of values (capacity starts at 16 and doubles)
    private int[] values;

    /**
     * Creates a new object of class 'IntStack'.
     *
     */
    public IntStack() {
        this.capacity = 16;
        this.count = 0;
        values = new int[capacity];
    }

    /**
     * Only the count is reset. The array keeps its grown capacity.
     */
    public void clear() {
        this.count = 0;
    }

    /**
     * Push an int onto the stack.
     * 
     * @param value an int.
     */
    public void push(int value) {
        // Capacity grows right after the array fills, so there is always a free slot for the next
        // push.
        values[count++] = value;

        // Increase the size if needed
        if (count == capacity) {
            capacity *= 2;
            int[] newValues = new int[capacity];
            System.arraycopy(values, 0, newValues, 0, count);
            values = newValues;
        }
    }

    /**
     * Pop an int from the stack.
     * 
     * @return int.
     */
    public int pop() {
        // If empty, an exception is thrown.
        return values[--count];
    }

    /**
     * Return the top element.
     * 
     * @return int.
     */
    public int peek() {
        // On an empty stack this throws ArrayIndexOutOfBoundsException.
        return values[count - 1];
    }

    /**
     * Returns the number of elements in the stack.
     * 
     * @return int.
     */
    public int size() {
        return count;
    }
}
