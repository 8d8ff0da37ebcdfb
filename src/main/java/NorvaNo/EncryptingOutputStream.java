/*
 * Buffers plaintext in a block sized at 10000 cipher input blocks and writes the encrypted form to
 * the wrapped stream. A full block goes through cipher.update as intermediate data. A partial
 * buffer, and any buffer flushed by flush or close, goes to cipher.finish. Cipher failures surface
 * as ZlibFormatException with code 2801.
 */
package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;

class EncryptingOutputStream extends OutputStream {

  private OutputStream out = null;
  private CipherEngine cipher = null;
  private byte[] buffer = null;
  private int bufferLength = 0;
  
  public EncryptingOutputStream(OutputStream out, CipherEngine cipher) {
    this.out = out;
    this.cipher = cipher;
    // For an input block size of 16, this buffer holds 160000 bytes.
    buffer = new byte[CipherSizes.inputBlockSize(cipher) * 10000];
  }
  
  @Override
  public void flush() throws IOException {
    flushBuffer(true);
    out.flush();
  }
  
  @Override
  public void write(int b) throws ZlibFormatException{
    if (bufferLength >= buffer.length) {
      flushBuffer(false);
    }
		
    buffer[bufferLength++] = (byte)b;
  }
  
  @Override
  public void write(byte[] buffer) throws ZlibFormatException {
    write(buffer, 0, buffer.length);
  }
  
  @Override
  public void write(byte[] buffer, int off, int len) {
    int writtenBytes = 0;
    while (writtenBytes < len) {
      if (bufferLength >= this.buffer.length) {
        flushBuffer(false);
      }
      // Each pass copies at most the room left in the buffer. With 150000 of 160000 bytes used and
      // len 20000, 10000 bytes fill the buffer, it is flushed, and the other 10000 follow.
      int byteWrite = Math.min(len - writtenBytes, this.buffer.length - bufferLength);
      System.arraycopy(buffer, off + writtenBytes, this.buffer, bufferLength, byteWrite);
      writtenBytes += byteWrite;
      bufferLength += byteWrite;
    }
  }
  
  public void flushBuffer(boolean ignoreDataBit) {
    if (bufferLength == 0) {
      return;
    }

    try{
      // Only a full buffer with ignoreDataBit false uses update. A partial buffer, or any call
      // coming from flush, ends the cipher with finish.
      if (bufferLength == buffer.length && ignoreDataBit == false) {
        byte[] encrypted = new byte[CipherSizes.outputBlockSize(cipher) * 10000];
        int len = cipher.update(buffer, 0, bufferLength, encrypted, 0);
        out.write(encrypted, 0, len);	      
      } else {	
        out.write(cipher.finish(buffer, 0, bufferLength));
      }
    } catch (Exception ex){	
      throw new ZlibFormatException(2801, "Error Encrypting data: " + ZlibFormatException.describe(ex));	
    }
    bufferLength = 0;
  }
  
  @Override
  public void close() throws IOException {
    flush();
    out.close();
  }
}
