/*
 * Keeps a growable stack of names, each paired with a counter that starts at zero when pushed;
 * peek, setCount and incrementCount all act on the top entry, so at least one push must precede
 * them.
 */
package NorvaNo;

class NameStack {
	private String[] names = new String[16];
	private int[] counts = new int[16];
	private int capacity = 16;
	private int size = 0;
	private int level = 0;
	
	public NameStack() {}
	
	public void push(String name) {
		// Both arrays grow together so index i always pairs a name with its count; the 17th push
		// doubles capacity from 16 to 32.
		if(size == capacity) {
			// Reallocate.
			capacity *= 2;
			String[] bigger = new String[capacity];
			System.arraycopy(names, 0, bigger, 0, size);
			names = bigger;
			int[] bigger2 = new int[capacity];
			System.arraycopy(counts, 0, bigger2, 0, size);
			counts = bigger2;
		}	
		names[size] = name;
		counts[size] = 0;
		++size;
	}
	
	public void pop() {
		--size;
	}
	
	public void setLevel(int val) {
		level = val;
	}
	
	/**
	 * On an empty stack, size - 1 is -1, so this throws ArrayIndexOutOfBoundsException.
	 */
	public String peek() {
		return names[size - 1];
	}
	
	public void setCount(int idx) {
		counts[size - 1] = idx;
	}
	
	public void incrementCount() {
		++counts[size - 1];
	}
	
	public int depth() {
		return size;
	}

}
