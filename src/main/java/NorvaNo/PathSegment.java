package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node path read one step at a time (steps separated by '/', such as "items/item[0]/name";
 * a '/' inside brackets does not separate). {@link #getText()} is the current step;
 * {@link #hasNext()} moves to the next step and says whether there was one.
 */
public class PathSegment {
    private final List<String> steps = new ArrayList<String>();
    private int current = 0;

    public PathSegment(String path) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        String p = path == null ? "" : path;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            // Brackets are counted, so "a[b/c]/d" gives the steps "a[b/c]" and "d". After an
            // unmatched "]" the depth goes negative, and '/' separates again.
            if (c == '/' && depth <= 0) {
                // Empty steps from a leading, trailing or doubled "/" are dropped.
                if (sb.length() > 0) {
                    steps.add(sb.toString());
                }
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // An empty or all-"/" path still gives one empty step, so getText works before the first
        // hasNext.
        if (sb.length() > 0 || steps.isEmpty()) {
            steps.add(sb.toString());
        }
    }

    /** The current step. */
    public String getText() {
        return steps.get(current);
    }

    /** Moves to the next step; false (and no move) when the current step is the last. */
    public boolean hasNext() {
        if (current + 1 < steps.size()) {
            current++;
            return true;
        }
        return false;
    }
}
