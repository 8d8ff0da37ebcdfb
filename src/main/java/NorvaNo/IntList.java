/*
 * Integer list on ListWrapper: getValue unboxes an entry, and contains scans every entry comparing
 * unboxed values.
 */
package NorvaNo;

class IntList
extends ListWrapper {
    public int getValue(int index) {
        return ((Integer)this.list.get(index));
    }

    public boolean contains(int value) {
        for (int index = 0; index < this.size(); ++index) {
            if (this.getValue(index) != value) continue;
            return true;
        }
        return false;
    }
}
