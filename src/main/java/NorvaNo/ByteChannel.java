package NorvaNo;

/**
 * A byte transport with buffered writes.
 */
interface ByteChannel {
    
    // Write data to the underlying channel.
    void write(byte[] data);
    
    // Read a block of data from the underlying channel.
    int read(byte[] data, int offset, boolean atleast);
    
    // Flush the buffered data to the underlying stream.
    void flush();
}
