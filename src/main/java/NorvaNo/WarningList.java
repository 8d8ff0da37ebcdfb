package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Warnings a statement gathered while it ran, oldest first.
 */
public class WarningList {
    /**
     * Every method but the constructor holds the instance lock while using the list.
     */
    private final List<String> messages = new ArrayList<String>();

    /** A list that starts with the given warning, or empty for null. */
    public WarningList(String first) {
        if (first != null) {
            messages.add(first);
        }
    }

    public synchronized void add(String message) {
        // Null warnings are dropped, so getMessages never holds null.
        if (message != null) {
            messages.add(message);
        }
    }

    public synchronized List<String> getMessages() {
        // A copy, so callers can walk it while other threads keep adding.
        return new ArrayList<String>(messages);
    }

    public synchronized boolean isEmpty() {
        return messages.isEmpty();
    }

    public synchronized void clear() {
        messages.clear();
    }
}
