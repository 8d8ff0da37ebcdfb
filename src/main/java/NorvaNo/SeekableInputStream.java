package NorvaNo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Seeking works by resetting to a mark taken at construction and skipping forward, so it needs an
 * input that supports mark.
 */
public class SeekableInputStream
   implements Stream {
   /*
    * Fields
    */
   protected InputStream input;
   protected long position = 0;
   protected int markLimit;

   /*
    * Constructors.
    */
   public SeekableInputStream(String file)
          throws FileNotFoundException {
      // Integer.MAX_VALUE as the mark limit keeps the initial mark valid however far the stream is
      // read.
      attach(new BufferedInputStream(new FileInputStream(file)),
               Integer.MAX_VALUE);
   }

   public SeekableInputStream(String file, int markLimit)
          throws FileNotFoundException {
      attach(new BufferedInputStream(new FileInputStream(file)),
               markLimit);
   }

   /**
    * Constructs an instance of <tt>SeekableInputStream</tt> to wrap the supplied
    * <tt>InputStream</tt> in a <tt>Stream</tt> compatible way.
    *
    * @param input The instance of <tt>InputStream</tt> to wrap.
    * @note Support for seek/reset depends on whether or not <tt>input</tt>
    *       supports it.
    */
   public SeekableInputStream(InputStream input) {
      attach(input, Integer.MAX_VALUE);
   }

   /**
    * Constructs an instance of <tt>SeekableInputStream</tt> to wrap the supplied
    * <tt>InputStream</tt> in a <tt>Stream</tt> compatible way.
    *
    * @param input     The instance of <tt>InputStream</tt> to wrap.
    * @param markLimit The number of bytes allowed to be read before the mark
    *                  is taken invalid.
    * @note Support for seek/reset depends on whether or not <tt>input</tt>
    *       supports it.
    */
   public SeekableInputStream(InputStream input, int markLimit) {
      attach(input, markLimit);
   }

   /*
    * Methods - implementation specific.
    */
   private void attach(InputStream input, int markLimit) {
      this.input = input;
      this.markLimit = markLimit;
      // The mark is set before any read, so reset always returns to the start of the stream.
      markStream();
   }

   private void markStream() {
      if (canSeek())
         this.input.mark(this.markLimit);
   }

   private void skipFully(long count) throws IOException {
      while (count > 0) {
         long skipped = this.input.skip(count);
         if (skipped <= 0) {
            if (this.input.read() == -1)
               break;
            skipped = 1;
         }
         count -= skipped;
      }
   }

   /*
    * Methods - Seekable implementation.
    */
   @Override
   public boolean canSeek() {
      //This operation is only valid for
      //streams which support marking.
      return (this.input.markSupported());
   }

   @Override
   public void seek(long offset, DataContext origin)
          throws IOException {
      // Every seek starts again from the initial mark, so skip must be given the absolute
      // position, not a delta.
      if (canSeek()) {
         //Reset the stream to the initial mark.
         this.input.reset();
         switch (origin) {
            case CURRENT:
               this.position += offset;
               // For CURRENT, position 10 with offset 5 becomes 15, and 15 bytes are skipped from
               // the start.
               skipFully(this.position);
               break;
            case BEGIN:
               this.position = offset;
               skipFully(offset);
               break;
            case END:
               // available is read after reset, so it counts from the start; the old position is
               // replaced.
               this.position = (this.available() - offset);
               skipFully(this.position);
               break;
         }
      }
      else
         throw new IOException("Seek/reset is not supported.");
   }

   /*
    * Methods - Stream implementation.
    */
   @Override
   public int read(byte[] buffer) throws IOException {
      int ret = this.input.read(buffer);
      // End of stream (-1) leaves the position unchanged.
      this.position += (ret == -1
         ? 0
         : ret);
      return (ret);
   }

   @Override
   public int read(byte[] buffer, int offset, int count)
          throws IOException {
      int ret = this.input.read(buffer, offset, count);
      this.position += (ret == -1
         ? 0
         : ret);
      return (ret);
   }

   @Override
   public void write(byte[] buffer) throws IOException {
      // no-op
   }

   @Override
   public void write(byte[] buffer, int offset, int count)
          throws IOException {
      // no-op
   }

   @Override
   public void close() throws IOException {
      this.input.close();
   }

   @Override
   public void flush() throws IOException {
      // no-op
   }

   /*
    * Methods - public.
    */
   public long available() throws IOException {
      return (this.input.available());
   }
}
