/*
 * Observer that counts the characters written and closes the UriDataLoader once 4096 have been
 * seen, so the loader is capped in size.
 */
package NorvaNo;

class LimitedChunkWriter implements Observer {
    private UriDataLoader sink;
    private boolean closed;
    private int remaining;

    LimitedChunkWriter(UriDataLoader sink) {
        closed = false;
        remaining = 4096;
        this.sink = sink;
    }

    // closes the loader once 4096 characters have been seen
    @Override
    public void write(final char[] chars, final int offset, final int length) throws Exception {
        if (closed)
            return;

        // For example, writes of 4000 and then 200 characters leave remaining at -104 and close
        // the sink.
        remaining -= length;
        if (remaining <= 0) {
            sink.close();
        }
    }

    @Override
    public void close() throws Exception {
    }
}
