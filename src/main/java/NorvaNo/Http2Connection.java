/*
 * Drives one HTTP/2 client connection over a Transport, holding the negotiated settings and a
 * single current stream. The constructor clears state, and sendPreface must run before a stream is
 * opened: it writes the connection preface, a SETTINGS frame and a WINDOW_UPDATE, then marks the
 * connection connected. openStream creates the stream and sends its headers, after which
 * writeData, flush and sendFrame go to that stream. Each write through sendBytes or writeRaw, and
 * each call to sendFrame, pushes the timeout deadline forward, and checkTimeout compares the clock
 * against it.
 */
package NorvaNo;

import java.util.Vector;

class Http2Connection {

  private Transport transport = null;
  
  private HeaderTable inboundHeaders = new HeaderTable();
  private HeaderTable outboundHeaders = new HeaderTable();

  /**
   * Only one stream is tracked; each openStream replaces the previous one.
   */
  private Http2Stream stream = null;
  private boolean connected = false;
  private int nextStreamId = 1;

  private int headerTableSize = 4096;
  private int concurrentStreams = 0;
  private int maxStreams = 100;
  /**
   * Sent in SETTINGS and also added to the connection window in sendPreface: 1024 * 1024 * 2 =
   * 2097152.
   */
  private int initialWindowSize = 1024 * 1024 * 2;
  private int windowSize = 65535;
  private int maxFrameSize = 16384;
  private int maxHeaderListSize = 32768;
  /**
   * Starts at 65535; after sendPreface it is 65535 + 2097152 = 2162687.
   */
  public int connectionWindowSize = 65535;
  public int sendWindow = 65535;

  private String host = "";

  private int timeoutSeconds = 0;
  /**
   * Millisecond clock time after which checkTimeout times the stream out; only used while
   * timeoutSeconds is above zero.
   */
  private long timeoutDeadline = 0;

  // Getters ================================================================

  public HeaderTable getInboundHeaders() {
    return inboundHeaders;
  }

  public HeaderTable getOutboundHeaders() {
    return outboundHeaders;
  }

  public int getActiveStreams() {
    return transport.getActiveStreams();
  }

  public int getHeaderTableSize() {
    return headerTableSize;
  }

  public int getConcurrentStreams() {
    return concurrentStreams;
  }

  public int getInitialWindowSize() {
    return initialWindowSize;
  }

  public int getWindowSize() {
    return windowSize;
  }

  public int getMaxFrameSize() {
    return maxFrameSize;
  }

  public String getHost() {
    return host;
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  // Setters ================================================================

  public void setHeaderTableSize(int headerTableSize) {
    this.headerTableSize = headerTableSize;
  }

  public void setConcurrentStreams(int concurrentStreams) {
    this.concurrentStreams = concurrentStreams;
  }

  public void setMaxStreams(int maxStreams) {
    this.maxStreams = maxStreams;
  }

  public void setInitialWindowSize(int initialWindowSize) {
    this.initialWindowSize = initialWindowSize;
  }

  public void setWindowSize(int windowSize) {
    this.windowSize = windowSize;
  }

  public void setMaxFrameSize(int maxFrameSize) {
    this.maxFrameSize = maxFrameSize;
  }

  public void setMaxHeaderListSize(int maxHeaderListSize) {
    this.maxHeaderListSize = maxHeaderListSize;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  // Proxied Socket Operations ==============================================

  public void setOption(int opt, Object value) {
    transport.setOption( opt, value );
  }

  public void addHeader(String name, String value) {
    transport.addHeader( name, value );
  }

  /**
   * The pair goes to the transport's log method; sendPreface uses it to record each frame it
   * sends, tagged "HTTP2".
   */
  public void setHeader(String name, String value) {
    transport.log( name, value );
  }

  public boolean isConnected() {
    return connected;
  }

  // Methods ================================================================

  Http2Connection(Transport transport) {
    this.transport = transport;
    resetState();
  }

  public void release() {
    transport = null;
  }

  /**
   * Restores connection-level defaults and drops the stream; initialWindowSize, maxFrameSize,
   * sendWindow, host and timeoutSeconds keep their current values.
   */
  public void resetState() {
    stream = null;
    inboundHeaders.clear();
    outboundHeaders.clear();
    headerTableSize = 4096;
    concurrentStreams = 0;
    maxStreams = 100;
    windowSize = 65535;
    maxHeaderListSize = 32768;
    connected = false;
    nextStreamId = 1;
    connectionWindowSize = 65535;
  }

  public void sendPreface() {
    // Send preface
    transport.writeString("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");
    // Follow with a SETTINGS frame
    ColumnIndexes settings = new ColumnIndexes();
    settings.setTableIndex(maxStreams);
    settings.setColumnIndex(initialWindowSize);
    sendBytes(settings.toBytes());
    setHeader("Send HTTP/2 Frame type is SettingsFrame(" + settings.describe() + ").", "HTTP2");
    // Increase the connection window size with a WINDOW_UPDATE frame
    WindowUpdateFrame update = new WindowUpdateFrame();
    update.setVersion( initialWindowSize );
    sendBytes( update.toBytes() );
    setHeader("Send HTTP/2 Frame type is WindowUpdateFrame(" + update.describe() + ").", "HTTP2");
    // Increase the local window size to match
    connectionWindowSize += initialWindowSize;
    // Set connected
    connected = true;
  }

  public void openStream(Vector headers, boolean endStream) {
    stream = new Http2Stream(this);
    stream.setId(nextStreamId);
    stream.sendHeaders(headers, endStream);
    // Client stream ids stay odd as HTTP/2 requires: 1, 3, 5 and so on.
    nextStreamId += 2;
  }

  /**
   * Needs openStream to have run first; data is dropped when the stream has no output.
   */
  public void writeData(byte[] data, int offset, int length,boolean endStream) {
    if (stream.getOutput() != null) {
      stream.writeData(data, offset, length, endStream);
    }
  }

  /**
   * Does nothing when no timeout is configured or no stream is open.
   */
  public void checkTimeout() {
    if (timeoutSeconds <= 0) {
      return;
    }
    if (stream != null && System.currentTimeMillis() > timeoutDeadline) {
      stream.timeout();
    }
  }

  public void flush() {
    if (stream.getOutput() != null) {
      stream.flush();
    }
  }

  public void reset() {
    resetState();
  }

  public void pump() {
    transport.pump();
  }

  /**
   * Passes the frame to the current stream's handleFrame, skipping it when there is no stream or
   * the stream has no output; the deadline is refreshed either way.
   */
  public void sendFrame(byte[] frameData, int flags, boolean priority) {

    if (timeoutSeconds > 0) {
      timeoutDeadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
    }

    if (stream != null && stream.getOutput() != null) {
      stream.handleFrame(frameData, flags, priority);
    }
  }

  public void sendBytes(byte[] buffer) {

    if (timeoutSeconds > 0) {
      timeoutDeadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
    }

    writeRaw(buffer, 0, buffer.length, 1);
  }

  public void writeRaw(byte[] data, int offset, int count, int flags) {

    if (timeoutSeconds > 0) {
      timeoutDeadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
    }

    transport.write(data, offset, count, flags);
  }

}
