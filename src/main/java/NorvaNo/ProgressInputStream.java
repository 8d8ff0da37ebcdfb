package NorvaNo;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream for reporting download progress. This InputStream wraps an existing stream and
 * updates a progress wrapper with the progress of the stream
 *  by determining the percentage of the stream
 * that has been read.
 * 
 */
class ProgressInputStream extends InputStream {
    private InputStream input_;
    private long totalBytes_;
    private int startValue_;
    private int endValue_;
    private long bytesRead_ = 0;
    private long lastReported_ = 0;
    private long reportInterval_;
    private Object lock_;
    private BaseWrapper progressListener_;

    ProgressInputStream(InputStream input, long totalBytes, int currentValue, int targetValue,
                        BaseWrapper progressListener, Object lock) {
        input_ = input;
        totalBytes_ = totalBytes;
        startValue_ = currentValue;
        endValue_ = targetValue;
        progressListener_ = progressListener;
        lock_ = lock;

        // report about once per progress step
        reportInterval_ = (targetValue > currentValue) ?
                totalBytes_ / (targetValue - currentValue) : 1000000;
    }

    /**
     * Advance the progress counter by the specified number of bytes
     * 
     */
    private void advanceProgress(int bytes) {
        bytesRead_ += bytes;

        // The report only fires once more than the interval has been read since the last report.
        if ((bytesRead_ - lastReported_) > reportInterval_) {
            synchronized (lock_) {
                // avoid dividing by zero when the total size is unknown
                if (totalBytes_!=0)
                    progressListener_.setProgress(startValue_ +
                            (int) (bytesRead_ * (endValue_ - startValue_) / totalBytes_));
                lastReported_ = bytesRead_;
            }
        }
    }

    /**
     * @see InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int result = input_.read();
        advanceProgress(1);
        return result;
    }

    /**
     * @see InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        int result = input_.read(b);
        // At end of stream read returns -1, which is added to the counter as is.
        advanceProgress(result);
        return result;
    }

    /**
     * @see InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        int result = input_.read(b, off, len);
        advanceProgress(result);

        return result;
    }

    /**
     * @see InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        long result = input_.skip(n);
        // Counts the requested n, not the bytes actually skipped, and never triggers a progress
        // report.
        bytesRead_ += n;
        return result;
    }

    /**
     * @see InputStream#close()
     */
    @Override
    public void close() throws IOException {
        input_.close();
    }
}
