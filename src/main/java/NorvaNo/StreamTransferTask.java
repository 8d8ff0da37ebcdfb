/*
 * Copies the task's first input to its first output through zlib in 4096-byte chunks. It
 * compresses when built with true and decompresses otherwise. IOExceptions are rethrown as
 * ZlibFormatException.
 */
package NorvaNo;

import java.io.IOException;

class StreamTransferTask extends StreamTask {
  
  private boolean compress = true; 
  public StreamTransferTask(boolean compress) {
    super(262408L);
    this.compress = compress;
  }

  @Override
  public void execute() throws ZlibFormatException {        
    StreamSource src = getInput(0);
    SeekableOutput dest = getOutput(0);
    try {
      if (compress) {
        compressCopy(src, dest);  
      } else {
        decompressCopy(src, dest);
      }
    } catch (IOException ex) {
      throw new ZlibFormatException(ex);
    }
    
  }
  
  private void compressCopy(StreamSource src, SeekableOutput dest) throws IOException {
    ZlibOutputStream zip = new ZlibOutputStream(dest.getStream());    
    try {
      byte[] buffer = new byte[4096];
      int len = 0;
      // The loop ends when read returns 0 or less, so a read that yields no bytes also ends the
      // copy.
      while ((len = src.read(buffer, 0, buffer.length)) > 0) {
        zip.write(buffer, 0, len);
      }
    } finally {
      // The zlib stream is closed even when reading or writing fails.
      zip.close();
    }
  }
  
  private void decompressCopy(StreamSource src, SeekableOutput dest) throws IOException {
    ZlibInputStream unzip = new ZlibInputStream(src.openStream());
    try {      
      byte[] buffer = new byte[4096];    
      int len = 0;
      // As in compressCopy, a read of 0 bytes stops the copy just like end of stream.
      while ((len = unzip.read(buffer, 0, buffer.length)) > 0) {                
        dest.write(buffer, 0, len);        
      }    
    } finally {
      unzip.close();
    }
  }
}
