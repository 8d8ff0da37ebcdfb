/*
 * Keeps recently produced bytes in a fixed circular buffer, so back-references given as a distance
 * and length can copy earlier output forward. writePos is where the next byte goes and readPos is
 * where undrained output starts. filled is the high-water mark of bytes ever written, and limit
 * caps how far one step may write. A copy longer than the room below limit is stored as pending
 * and finished by continueCopy. Callers set a limit, write bytes, copies or raw stream data, then
 * drainTo collects the new bytes.
 */
package NorvaNo;

import java.io.DataInputStream;
import java.io.IOException;

public final class SlidingWindow {
   private final byte[] buffer;
   private int readPos = 0;
   private int writePos = 0;
   private int filled = 0;
   private int limit = 0;
   private int pendingLength = 0;
   private int pendingDistance = 0;

   /**
    * Only the last min(initial.length, size) preset bytes are kept. readPos starts at writePos so
    * preset bytes count as history but are never drained. With size 4 and 6 initial bytes, bytes
    * 2..5 are copied.
    */
   public SlidingWindow(int size, byte[] initial) {
      this.buffer = new byte[size];
      if (initial != null) {
         this.writePos = Math.min(initial.length, size);
         this.filled = this.writePos;
         this.readPos = this.writePos;
         System.arraycopy(initial, initial.length - this.writePos, this.buffer, 0, this.writePos);
      }
   }

   public void reset() {
      this.readPos = 0;
      this.writePos = 0;
      this.filled = 0;
      this.limit = 0;
      this.buffer[this.buffer.length - 1] = 0;
   }

   /**
    * The limit is writePos + count, capped at the buffer end. With length 8, writePos 6 and count
    * 5, the room of 2 is at most 5, so limit becomes 8.
    */
   public void setReadLimit(int count) {
      if (this.buffer.length - this.writePos <= count) {
         this.limit = this.buffer.length;
      } else {
         this.limit = this.writePos + count;
      }

   }

   public boolean hasRemaining() {
      return this.writePos < this.limit;
   }

   public boolean hasPendingCopy() {
      return this.pendingLength > 0;
   }

   public int getPosition() {
      return this.writePos;
   }

   /**
    * Distance 0 is the most recent byte, and the index wraps when the distance reaches past the
    * start. With length 8, writePos 2 and distance 3, the index is 2-3-1+8 = 6.
    */
   public int getByteBack(int distance) {
      int idx = this.writePos - distance - 1;
      if (distance >= this.writePos) {
         idx += this.buffer.length;
      }

      return this.buffer[idx] & 255;
   }

   public void writeByte(byte value) {
      this.buffer[this.writePos++] = value;
      if (this.filled < this.writePos) {
         this.filled = this.writePos;
      }

   }

   public void copyMatch(int distance, int length) throws IOException {
      // A distance must point inside bytes actually written (below filled). Anything else throws
      // CorruptedDataException.
      if (distance >= 0 && distance < this.filled) {
         int copyLen = Math.min(this.limit - this.writePos, length);
         this.pendingLength = length - copyLen;
         this.pendingDistance = distance;
         int src = this.writePos - distance - 1;
         if (distance >= this.writePos) {
            src += this.buffer.length;
         }

         // Copying byte by byte lets a source overlap the bytes just written. Distance 0 with
         // length 3 repeats the last byte three times.
         do {
            this.buffer[this.writePos++] = this.buffer[src++];
            if (src == this.buffer.length) {
               src = 0;
            }
         } while(--copyLen > 0);

         if (this.filled < this.writePos) {
            this.filled = this.writePos;
         }

      } else {
         throw new CorruptedDataException();
      }
   }

   public void continueCopy() throws IOException {
      if (this.pendingLength > 0) {
         this.copyMatch(this.pendingDistance, this.pendingLength);
      }

   }

   public void readFrom(DataInputStream stream, int count) throws IOException {
      int copyLen = Math.min(this.buffer.length - this.writePos, count);
      stream.readFully(this.buffer, this.writePos, copyLen);
      this.writePos += copyLen;
      if (this.filled < this.writePos) {
         this.filled = this.writePos;
      }

   }

   /**
    * Returns the count of bytes from readPos to writePos, computed before writePos wraps to 0 at
    * the buffer end. After the call, readPos equals the wrapped writePos.
    */
   public int drainTo(byte[] out, int offset) {
      int bytesToCopy = this.writePos - this.readPos;
      if (this.writePos == this.buffer.length) {
         this.writePos = 0;
      }

      System.arraycopy(this.buffer, this.readPos, out, offset, bytesToCopy);
      this.readPos = this.writePos;
      return bytesToCopy;
   }
}
