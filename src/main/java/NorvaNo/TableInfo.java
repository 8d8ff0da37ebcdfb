package NorvaNo;

/**
 * How many tables matched a name.
 */
public class TableInfo {
    private final int count;

    public TableInfo(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
