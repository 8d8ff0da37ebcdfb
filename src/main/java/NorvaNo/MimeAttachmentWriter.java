package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Buffers up to 64 KiB of encoded part body, then decodes it and writes it to the decoded stream
 * and, when set, to the raw stream. The constructor picks the target: a caller stream, a unique
 * file under outputDir, or memory.
 */
public class MimeAttachmentWriter extends OutputStream {
  private OutputStream       rawOutput = null;
  private OutputStream       decodedOutput = null;
  private int             bufferLength = 0;
  private byte[]          buffer = new byte[65536];
  private String          contentType = "";
  private String          filePath = "";
  private String          fileName = "";
  private Base64Encoder   base64Encoder = null;
  private QuotedPrintableEncoder quotedPrintableEncoder = null;
  private byte[]          contentBytes = new byte[0];
  private boolean writeRaw = false;

  public MimeAttachmentWriter(String outputDir, String rawHeader,
      boolean decodeQP, OutputStream rawDataStream,
      OutputStream decodedDataStream, ContentSource contentSource,
      String mainHeader, int fileNameSource) throws ZlibFormatException {

    rawOutput = rawDataStream;

    Vector headerLines = new Vector();
    HeaderLines.parseInto(headerLines, rawHeader);

    String encoding = HeaderUtil.getHeader(headerLines,
        "Content-Transfer-Encoding").toLowerCase();
    if (encoding.equals("base64"))
      base64Encoder = new Base64Encoder();
    else if (decodeQP && encoding.equals("quoted-printable"))
      quotedPrintableEncoder = new QuotedPrintableEncoder();

    contentType = HeaderUtil.getHeader(headerLines, "Content-Type");

    // Try to get the file name from Content-Disposition.
    boolean fsnotGenerated = false;
    boolean fsNameModified = false;

    String fileNameOnRemoteServer = extractFileName(HeaderUtil.getHeader(headerLines,
        "Content-Disposition"));
    fileName = fileNameOnRemoteServer;

    boolean fileNameIsMissingOrCorrupted = ByteUtils.isEmpty(fileNameOnRemoteServer);

    // fileNameSource 2 lets the part's own Content-Type be searched, 1 lets the main header be
    // searched, and -1 allows both, in that order.
    if (fileNameIsMissingOrCorrupted &&
        (fileNameSource == 2 ||
         fileNameSource == -1)) {
      // Failures while parsing the fallback header leave whatever fileName was last assigned and
      // never stop construction.
      try {
        // Try to get the file name from the filename parameter of the Content-Type header.
        fileName = extractFileName(HeaderUtil.getHeader(headerLines, "Content-Type"));

        // If there is no filename parameter then check the Content-Type for a name param.
        if (ByteUtils.isEmpty(fileName))
          fileName = getHeaderParam(HeaderUtil.getHeader(headerLines, "Content-Type"), "name");
        fileNameIsMissingOrCorrupted = ByteUtils.isEmpty(fileName);
      }
    	catch (Throwable t) { }
    }

    if (fileNameIsMissingOrCorrupted && !ByteUtils.isEmpty(mainHeader) &&
        (fileNameSource == 1 ||
         fileNameSource == -1)) {
      try {
        Vector mainHeaderLines = new Vector();
        HeaderLines.parseInto(mainHeaderLines, mainHeader);

        // Try to get the file name from the Content-Disposition header.
        fileName = extractFileName(HeaderUtil.getHeader(mainHeaderLines, "Content-Disposition"));

        // If we did not find a name in the Content-Disposition then check the Content-Type for a name param.
        if (ByteUtils.isEmpty(fileName))
          fileName = getHeaderParam(HeaderUtil.getHeader(mainHeaderLines, "Content-Type"), "name");
        fileNameIsMissingOrCorrupted = ByteUtils.isEmpty(fileName);
      }
    	catch (Throwable t) { }
    }

    // Sanitizing runs even when no name was found, so fsNameModified is only computed for a name
    // that came from the headers.
    String originalName = fileName;
    fileName = sanitizeFileName(fileName);

    // Determine if fileName was modified after sanitization.
    if (!fileNameIsMissingOrCorrupted)
      fsNameModified = !originalName.equals(fileName);

    // Create the output dir.
    if (outputDir.length() > 0)
      new File(outputDir).mkdirs();

    // Get name and extension.
    String extension = "";
    String name = "";

    // The content-type extension is only a default. It is replaced whenever a file name was found,
    // even by an empty extension when that name has no dot.
    if(contentType.toLowerCase().indexOf("x12") > -1) {
    	extension = ".x12";
    }
    else if(contentType.toLowerCase().indexOf("edifact") > -1) {
    	extension = ".edifact";
    }
    else if(contentType.toLowerCase().indexOf("xml") > -1) {
    	extension = ".xml";
    }
    else {
    	extension = ".edi";
    }

    int pos = 0;
    if (fileName != null && !fileName.equals("")) {
      // The split is at the first dot, so "a.b.txt" gives base "a" and extension ".b.txt".
      if ((pos = fileName.indexOf(".")) != -1) {
        name = FileNamer.resolve(outputDir, fileName.substring(0, pos));
        extension = fileName.substring(pos);
      }
      else {
        name = FileNamer.resolve(outputDir, fileName);
        extension = "";
      }
    }
    else {
      name = FileNamer.resolve(outputDir, TimestampFormatter.formatNow("yyyy-MM-dd-HH-mm-ss-SSS"));
    }

    // If this content is a User Agreement, then we don't want it stored.
    if (contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
      fileName = "";
      outputDir = "";
      contentSource = null;
      decodedDataStream = null;
    }

    if (decodedDataStream != null) {
      decodedOutput = decodedDataStream;
    }
    else if (!outputDir.equals("")) {
      try {
        // Create a new file for output.
        filePath = createUniqueFile(name, extension);
        decodedOutput = new FileOutputStream(filePath);
        // True when createUniqueFile had to add a "-duplicate-N" suffix.
        fsnotGenerated = !filePath.equals(name + extension);
      }
      catch (Exception ex) {
        throw new ZlibFormatException(304, ZlibFormatException.describe(ex));
      }
    }
    else {
      // Write to memory.
      decodedOutput = new ByteArrayOutputStream();
    }

    try {
      if (contentSource != null && contentSource instanceof ContentNotifier) {
        ((ContentNotifier) contentSource).onContent(fileName, contentType,
            fileNameIsMissingOrCorrupted, fsNameModified, fsnotGenerated);
      }
    }
    catch (ZlibFormatException ex) {
      // Close out output stream.
      try { decodedOutput.close(); } catch (IOException ioex) { }

      // Remove file if it was created.
      try {
        if (!ByteUtils.isEmpty(filePath)) {
          File f = new File(filePath);
          if (f.exists())
            f.delete();
        }
      }
      catch (Exception exc) { }

      throw ex;
    }
  }

  public void setWriteRaw(boolean newWriteRaw) {
      writeRaw = newWriteRaw;
  }

  /**
   * The buffer is flushed only when full and before adding, so a full buffer stays in memory until
   * more data or flush() arrives.
   */
  public void write(int b) throws IOException {
    if (bufferLength >= buffer.length)
      flushBuffer();
    buffer[bufferLength++] = (byte) (b & 0xff);
  }

  public void write(byte[] buf) throws IOException {
    write(buf, 0, buf.length);
  }

  public void write(byte[] buf, int off, int len) throws IOException {
    int pos = 0;
    while (pos < len) {
      if (bufferLength >= buffer.length)
        flushBuffer();

      int copyLen = Math.min((buffer.length - bufferLength), (len - pos));
      System.arraycopy(buf, off, buffer, bufferLength, copyLen);

      bufferLength += copyLen;
      pos += copyLen;
      off += copyLen;
    }
  }

  private void flushBuffer() throws IOException {
    byte[] outputBuf = null;
    int outputLen = 0;

    // Each 64 KiB chunk goes through the encoder on its own, so the encoder must carry partial
    // input across calls.
    if (base64Encoder != null) {
      // Decode Base64.
      outputBuf = base64Encoder.encode(buffer, 0, bufferLength);
      outputLen = outputBuf.length;
    }
    else if (quotedPrintableEncoder != null) {
      // Decode quoted printables.
      outputBuf = quotedPrintableEncoder.encode(buffer, 0, bufferLength);
      outputLen = outputBuf.length;
    }
    else {
      outputBuf = buffer;
      outputLen = bufferLength;
    }

    // Write out the decoded buffer and raw buffer.
    if (rawOutput != null) {
      if(writeRaw == true)
          rawOutput.write(outputBuf, 0, outputLen);
      else
          rawOutput.write(buffer, 0, bufferLength);
    }
    decodedOutput.write(outputBuf, 0, outputLen);

    // Reset only after both writes succeed. On an IOException the buffered data is kept and will
    // be written again.
    bufferLength = 0;
  }

  public void flush() throws IOException {
    // Flush the buffer.
    flushBuffer();

    // Flush the raw output stream.
    if (rawOutput != null)
      rawOutput.flush();

    // Flush the decoded output stream.
    decodedOutput.flush();
  }

  public void close() throws IOException {
    // Flush I/O errors are held until the streams are closed and in-memory content is captured,
    // then rethrown.
    IOException flushError = null;
    try {
      flush();
    }
    catch (IOException ex) { flushError = ex; }
    catch (Exception ex) { }

    if (decodedOutput instanceof ByteArrayOutputStream)
      contentBytes = ((ByteArrayOutputStream) decodedOutput).toByteArray();

    // Close the raw output stream.
    if (rawOutput != null)
      rawOutput.close();

    // Close the decoded output stream.
    decodedOutput.close();

    if (flushError != null)
      throw flushError;
  }

  private String extractFileName(String contentDisposition) {
    return getHeaderParam(contentDisposition, "filename");
  }

  private String getHeaderParam(String headerValue, String paramName) {
    // Drops the leading value, e.g. "attachment; filename=a.txt" leaves " filename=a.txt". A ';'
    // at index 0 is not stripped.
    int pos = headerValue.indexOf(";");
    if (pos > 0)
      headerValue = headerValue.substring(pos + 1);
    return MimeHeader.getParam(MimeHeader.parse(headerValue), paramName);
  }

  private String createUniqueFile(String name, String extension)
      throws IOException {

    String file = "";
    int nextFile = 0;
    File outputFile;
    file = name + extension;
    outputFile = new File(file);

    // If the file does not exist, then attempt to create it. If this fails due to race condition then we'll drop
    // down into our alternate file naming below.
    if (!outputFile.exists() && outputFile.createNewFile())
      return file;
    // Name was taken, find the next available name.
    while (nextFile <= Integer.MAX_VALUE) {
      // nextFile <= Integer.MAX_VALUE is always true, so after the counter overflows the loop goes
      // on with negative suffixes.
      nextFile++;
      file = name + "-duplicate-" + nextFile + extension;
      outputFile = new File(file);
      if (!outputFile.exists() && outputFile.createNewFile())
        return file;
    }
    return file;
  }

  private String sanitizeFileName(String originalFilename) {
    StringValue filename = new StringValue();
    filename.setText(originalFilename);

    // Only the text after the last slash or backslash is kept, e.g. "x/y\\z.txt" gives "z.txt".
    int pos1 = filename.lastIndexOf('\\');
    int pos2 = filename.lastIndexOf('/');
    int pos = pos1 > pos2 ? pos1 : pos2;

    if (pos >= 0)
      filename.deleteBefore(pos + 1);

    filename.replace("?", "");
    filename.replace("<", "");
    filename.replace(">", "");
    filename.replace(":", "");
    filename.replace("*", "");
    filename.replace("|", "");
    filename.replace("\"", "");
    return filename.asString();
  }
}
