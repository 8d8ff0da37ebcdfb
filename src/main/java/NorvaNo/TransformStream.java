package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that queues what is written and lets its subclass transform the queue in
 * steps: transform(dest, offset, wanted) runs after each write and once more on close. The subclass
 * keeps its step in the state (0 not started, 3 running, 1 finishing, 2 done) and reads the
 * queue with isQueueEmpty() and readQueued() (the next byte, or -1); bytesOut counts the bytes the
 * transform has put out.
 */
abstract class TransformStream extends OutputStream {

   /** The state of the transform: 0 not started, 3 running, 1 finishing, 2 done. */
   protected int state = 0;

   /** The queue of bytes written and not yet transformed. */
   protected StreamBuffer queue = null;

   /** Bytes the transform has put out. */
   protected long bytesOut = 0;

   private boolean closed = false;

   /** Starts over: nothing queued, nothing put out. */
   protected void reset() {
      if (queue != null) {
         queue.clear();
      }
      bytesOut = 0;
   }

   /** True when no written byte waits in the queue. */
   protected boolean isQueueEmpty() {
      // queue starts null, so the subclass must set it before anything is written or read.
      return queue.isEmpty();
   }

   /** The next queued byte, 0 to 255, or -1 when the queue is empty. */
   protected int readQueued() {
      return queue.read();
   }

   /**
    * One step of the transform; output goes wherever the subclass sends it. Returns the bytes put
    * into dest.
    */
   public abstract int transform(byte[] dest, int destOffset, int wanted) throws ZlibFormatException;

   @Override
   public void write(int b) throws IOException {
      // A single byte goes through the array form, so it gets the same closed check and step.
      write(new byte[] { (byte) b }, 0, 1);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      // Writing fails after close, and also once the transform has set state 2.
      if (closed || state == 2) {
         throw new IOException("Stream closed");
      }
      queue.append(b, off, len);
      // No output size is asked for: the transform picks its own buffering.
      step();
   }

   /** Finishes the transform (state 1), so the last output goes out. */
   @Override
   public void close() throws IOException {
      if (closed) {
         return;
      }
      // Marked closed before the final step, so a second close does nothing even if that step
      // throws.
      closed = true;
      if (state != 2) {
         // State 1 tells the transform to put out what remains; this is skipped when it is already
         // done.
         state = 1;
         step();
      }
   }

   private void step() throws IOException {
      try {
         // OutputStream methods may only throw IOException, so a ZlibFormatException is wrapped
         // with its message kept.
         transform(null, 0, 0);
      } catch (ZlibFormatException e) {
         throw new IOException(e.getMessage(), e);
      }
   }
}
