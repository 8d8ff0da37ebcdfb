/*
 * A growable first-in first-out byte queue: append copies bytes in at the end, read takes one byte
 * from the front, and clear empties it.
 */
package NorvaNo;

import java.util.Arrays;

/**
 * A first-in first-out queue of bytes.
 */
class StreamBuffer {

   private byte[] data = new byte[256];
   private int start = 0;
   private int end = 0;

   public void append(byte[] bytes, int offset, int length) {
      if (end + length > data.length) {
         int size = end - start;
         // Unread bytes move to the front, and the array only grows, to at least double, when they
         // cannot fit. For example, with start 200, end 250 and 20 new bytes, the 70 bytes stay in
         // the same array.
         byte[] grown = size + length > data.length ? new byte[Math.max(size + length, data.length * 2)] : data;
         System.arraycopy(data, start, grown, 0, size);
         data = grown;
         start = 0;
         end = size;
      }
      System.arraycopy(bytes, offset, data, end, length);
      end += length;
   }

   public boolean isEmpty() {
      return start == end;
   }

   /** The next byte, 0 to 255, or -1 when the queue is empty. */
   public int read() {
      // The 0xFF mask keeps bytes 128 to 255 positive, so they never look like the -1 for an empty
      // queue.
      return start == end ? -1 : data[start++] & 0xFF;
   }

   public void clear() {
      start = 0;
      end = 0;
      Arrays.fill(data, (byte) 0);
   }
}
