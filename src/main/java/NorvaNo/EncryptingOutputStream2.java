/*
 * Output stream that collects written bytes in an 8192-byte buffer and sends each full buffer
 * through a CBC cipher with PKCS7 padding to the wrapped stream. Only close passes the last flag,
 * so padding is expected only on the final block.
 */
package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

class EncryptingOutputStream2 extends OutputStream {
  private CipherEngine cipher;
  private OutputStream out;

  private byte[] buffer;
  private int count;

  public EncryptingOutputStream2(OutputStream out, byte[] key) {
    this.out = out; 

    // Setup encryption
    cipher = new CipherEngine();
    cipher.setMode("CBC");
    cipher.setPadding("PKCS7");
    cipher.setKey(key);
    cipher.setOptions("IncludeIV=true");

    buffer = new byte[8192];
    count = 0;
  }

  /**
   * A partly filled buffer is copied to an exact-length array so unwritten trailing bytes are not
   * encrypted.
   */
  private void flushBlock(boolean last) throws IOException {
    byte[] holder;
    if (count < buffer.length) {
      byte[] block = new byte[count];
      System.arraycopy(buffer, 0, block, 0, count);
      holder = cipher.encrypt(block, last);
    }
    else {
      holder = cipher.encrypt(buffer, last);
    }
      
    out.write(holder, 0, holder.length);
    count = 0;
  }    

  @Override
  public void write(byte[] b, int off, int len) throws IOException{
    int i = 0;
    while (i < len) {
      // Flushing waits until more input arrives, so a buffer filled exactly stays held. Example:
      // writing 10000 bytes fills 8192, flushes them, then copies the other 1808.
      if (count == buffer.length) {
        flushBlock(false);
      }
      int bytesToCopy =  Math.min(buffer.length-count, len-i);
      System.arraycopy(b, off+i, buffer, count, bytesToCopy);
      count += bytesToCopy;
      i += bytesToCopy;
    }
  }

  @Override
  public void flush() throws IOException {
    flushBlock(false);      
    out.flush();
    super.flush();
  }

  public void close() throws IOException {
    // The final block is encrypted with last set to true before the wrapped stream is closed.
    flushBlock(true);
    out.close();
    super.close();
  }
  
  public void write(int b) throws IOException {
    byte[] holder = new byte[1];
    holder[0] = (byte)b;
    write(holder,0,1);
  }
}
