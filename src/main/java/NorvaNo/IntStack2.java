/*
 * Last-in, first-out stack of ints backed by an array that starts with 16 slots and doubles in
 * size when full.
 */
package NorvaNo;

/**
 * A stack for primitive integer types.
 */
class IntStack2
{
    private int[] data = new int[16];
    private int capacity = 16;
    private int size = 0;
    
    /**
     * Keeps the array and only resets the count.
     */
    public void clear()
    {
        size = 0;
    }
    
    /**
     * The array grows right after the push that fills it, e.g. the 16th push makes it 32, so the
     * next write always has room.
     */
    public void push(int val)
    {
        data[size++] = val;
        
        if (size == capacity)
        {
            capacity *= 2;
            int[] tmp = new int[capacity];
            System.arraycopy(data, 0, tmp, 0, size);
            data = tmp;
        }   
    }
    
    /**
     * Has no empty check: on an empty stack the index is -1 and the array access throws.
     */
    public int pop()
    {
        return data[--size];
    }
    
    public int peek()
    {
        return data[size-1];
    }
    
    public int size()
    {
        return size;
    }
}
