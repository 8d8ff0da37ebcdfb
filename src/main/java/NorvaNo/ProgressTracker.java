/*
 * Turns a downloaded byte count into a percentage of totalBytes and keeps the last value.
 */
package NorvaNo;

class ProgressTracker {
    long totalBytes = 0;
    private int percent = -1;

    int updateProgress(long bytesDownloaded) {
        if (totalBytes > 0 && bytesDownloaded > 0) {
            // E.g. 250 of 1000 bytes gives 25. Multiplying before dividing keeps whole-number
            // division from dropping to 0. With no known total or no bytes, the previous percent
            // is returned, which starts at -1.
            percent = (int) (bytesDownloaded * 100 / totalBytes);
        }
        return percent;
    }
}
