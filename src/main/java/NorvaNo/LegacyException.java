package NorvaNo;

import rssbus.RSBException;

/**
 * An RSBException type for a recoverable failure that carries its retry count (start) and wait
 * time (end) itself, -1 when not given.
 */
public class LegacyException extends RSBException {
    /**
     * -1 means no retry count was given; end uses -1 the same way for the wait time.
     */
    private int start = -1;
    private int end = -1;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
