package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept inside another class, which reads its elements through {@link #list} and gives
 * them the type it holds (see {@link IntList}).
 */
class ListWrapper {
    protected final List<Object> list = new ArrayList<>();

    public int size() {
        return list.size();
    }
}
