/*
 * Receives parsed HTTP response events: the status line, each cookie and header, the end of
 * headers, data chunks, stream end and resets, most of them keyed by stream id.
 */
package NorvaNo;

public interface ResponseListener extends BaseListener {
    public void onStatusLine(String httpv, int status, String reason);
    public void onCookie(String name, String value, boolean httpOnly, long maxAge, String path);
    public void onHeader(int streamId, String header);
    public void onEndHeaders(int streamId);
    public void onData(int streamId, long seq, int offset, byte[] data);
    public void onEndStream(int streamId);
    public void onReset(int streamId, String reason);
}
