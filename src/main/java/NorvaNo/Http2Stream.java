package NorvaNo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One HTTP/2 stream (RFC 9113) of an {@link Http2Connection}: sends the request headers (HPACK)
 * and body (DATA frames within the flow-control windows) and takes the frames the connection
 * hands it: response headers, body data into {@link #getOutput()}, window updates and resets.
 */
class Http2Stream {
    private static final int END_STREAM = 0x1;
    private static final int END_HEADERS = 0x4;
    private static final int PADDED = 0x8;
    private static final int PRIORITY = 0x20;

    private final Http2Connection conn;
    private int id;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ByteArrayOutputStream headerBlock = new ByteArrayOutputStream();
    private final List<String[]> responseHeaders = new ArrayList<>();
    private int sendWindow;
    private boolean remoteClosed;
    private boolean reset;

    Http2Stream(Http2Connection conn) {
        this.conn = conn;
        // The stream's send window starts at the connection's window size and falls with each DATA
        // frame sent.
        this.sendWindow = conn.getWindowSize();
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The response body received so far; null once the stream was reset. */
    public ByteArrayOutputStream getOutput() {
        // Returns null rather than the bytes so callers can tell a reset stream from an empty
        // body.
        return reset ? null : output;
    }

    /**
     * Sends the request headers: each element a String[] {name, value} or a "name: value" string
     * (pseudo-headers as ":method: GET"). Blocks larger than a frame go on in CONTINUATION frames.
     */
    public void sendHeaders(Vector headers, boolean endStream) {
        List<String[]> list = new ArrayList<>();
        for (Object o : headers) {
            if (o instanceof String[]) {
                list.add((String[]) o);
            } else {
                String s = String.valueOf(o);
                // The search starts after a leading ':', so ":method: GET" splits into ":method"
                // and "GET".
                int sep = s.indexOf(':', s.startsWith(":") ? 1 : 0);
                if (sep < 0)
                    throw new IllegalArgumentException("Header without ':': " + s);
                list.add(new String[] {s.substring(0, sep).trim(), s.substring(sep + 1).trim()});
            }
        }
        byte[] block = conn.getOutboundHeaders().encode(list);
        int max = conn.getMaxFrameSize();
        int off = 0;
        boolean first = true;
        // The do-while sends an empty block as one HEADERS frame. Type 1 is HEADERS and 9 is
        // CONTINUATION; END_STREAM goes only on the first frame, END_HEADERS only on the last. For
        // example, 40000 bytes with max 16384 give 16384, 16384 and 7232.
        do {
            int n = Math.min(max, block.length - off);
            ProtoMessage f = new ProtoMessage();
            f.setType(first ? 1 : 9);
            f.setId(id);
            int flags = off + n == block.length ? END_HEADERS : 0;
            if (first && endStream)
                flags |= END_STREAM;
            f.setFlags(flags);
            byte[] part = new byte[n];
            System.arraycopy(block, off, part, 0, n);
            f.setPayload(part);
            conn.sendBytes(f.toBytes());
            off += n;
            first = false;
        } while (off < block.length);
        conn.setHeader("Send HTTP/2 Frame type is HeadersFrame(Id(" + id + "), Headers(" + list.size() + ")).", "HTTP2");
    }

    /**
     * Sends body bytes as DATA frames of at most the frame size, waiting (pumping the
     * connection) while the stream or connection window is used up.
     */
    public void writeData(byte[] data, int offset, int length, boolean endStream) {
        // A zero-length write with endStream still sends one empty DATA frame carrying END_STREAM,
        // because the do-while runs once with chunk 0.
        if (length == 0 && !endStream)
            return;
        int sent = 0;
        do {
            int chunk = Math.min(length - sent, conn.getMaxFrameSize());
            // Waits only when there is data to send. Pumping lets WINDOW_UPDATE frames in, and a
            // reset ends the wait.
            while (chunk > 0 && Math.min(sendWindow, conn.sendWindow) <= 0) {
                if (reset)
                    throw new ZlibFormatException("HTTP/2 stream " + id + " was reset.");
                conn.checkTimeout();
                conn.pump();
            }
            // Capped by the smaller of both windows, and both windows drop by what was sent.
            chunk = Math.min(chunk, Math.min(sendWindow, conn.sendWindow));
            DataFrame f = new DataFrame();
            f.setId(id);
            f.setPayload(data, offset + sent, chunk);
            if (endStream && sent + chunk == length)
                f.setEndStream();
            conn.sendBytes(f.toBytes());
            sendWindow -= chunk;
            conn.sendWindow -= chunk;
            sent += chunk;
        } while (sent < length);
    }

    /** Pushes out what the transport buffered. */
    public void flush() {
        conn.writeRaw(new byte[0], 0, 0, 1);
    }

    /** Cancels the stream (RST_STREAM, CANCEL) and reports the timeout. */
    public void timeout() {
        // 0x8 is CANCEL. It is sent only once, and reset is raised so later writes and getOutput
        // see it; the method always ends by throwing.
        if (!reset)
            sendReset(0x8);
        reset = true;
        throw new ZlibFormatException("HTTP/2 stream " + id + " timed out.");
    }

    /**
     * Takes one whole frame of this stream.
     *
     * @param flags frame flags the caller read, added to the frame's own
     * @param priority whether a HEADERS frame carries a priority block
     */
    public void handleFrame(byte[] frameData, int flags, boolean priority) {
        ProtoMessage m = new ProtoMessage();
        m.fromBytes(frameData);
        int fl = m.getFlags() | flags;
        byte[] payload = m.getPayload();
        switch (m.getType()) {
            case 0: {
                DataFrame d = new DataFrame();
                d.fromBytes(frameData);
                byte[] body = d.getPayload();
                output.write(body, 0, body.length);
                // Each DATA frame's full length is given back at once, to the stream and then to
                // the connection (id 0).
                if (m.getLength() > 0) {
                    windowUpdate(id, m.getLength());
                    windowUpdate(0, m.getLength());
                }
                if ((fl & END_STREAM) != 0)
                    remoteClosed = true;
                break;
            }
            case 1: {
                int start = 0;
                int end = payload.length;
                // The pad-length byte comes first and the padding last. A priority block adds 5
                // bytes before the header block.
                if ((fl & PADDED) != 0) {
                    end -= payload[0] & 0xFF;
                    start = 1;
                }
                if ((fl & PRIORITY) != 0 || priority)
                    start += 5;
                if (start > end)
                    throw new ZlibFormatException("PROTOCOL_ERROR: HEADERS frame shorter than its padding.");
                // A HEADERS frame starts a new block, and CONTINUATION frames append to it until
                // END_HEADERS.
                headerBlock.reset();
                headerBlock.write(payload, start, end - start);
                if ((fl & END_HEADERS) != 0)
                    headersDone();
                if ((fl & END_STREAM) != 0)
                    remoteClosed = true;
                break;
            }
            case 9:
                headerBlock.write(payload, 0, payload.length);
                if ((fl & END_HEADERS) != 0)
                    headersDone();
                break;
            case 3: {
                reset = true;
                int code = new ProtoWriter(payload).readInt();
                conn.setHeader("Receive HTTP/2 Frame type is RstStreamFrame(Id(" + id + "), ErrorCode(" + code + ")).", "HTTP2");
                break;
            }
            case 8:
                sendWindow += new ProtoWriter(payload).readInt() & 0x7FFFFFFF;
                break;
            default:
                // PRIORITY and unknown frame types carry nothing for the stream.
                break;
        }
    }

    private void headersDone() {
        List<String[]> h = conn.getInboundHeaders().decode(headerBlock.toByteArray());
        // decode updates the connection's shared inbound table, so blocks must be decoded in the
        // order they arrive. The buffer is emptied for the next one.
        headerBlock.reset();
        responseHeaders.addAll(h);
        StringBuilder sb = new StringBuilder();
        for (String[] e : h)
            sb.append(sb.length() == 0 ? "" : ", ").append(e[0]).append(": ").append(e[1]);
        conn.setHeader("Receive HTTP/2 headers of stream " + id + ": " + sb + (remoteClosed ? " (end of stream)" : ""), "HTTP2");
    }

    private void windowUpdate(int streamId, int increment) {
        WindowUpdateFrame w = new WindowUpdateFrame();
        w.setId(streamId);
        w.setVersion(increment);
        conn.sendBytes(w.toBytes());
    }

    private void sendReset(int errorCode) {
        ProtoMessage r = new ProtoMessage();
        r.setType(3);
        r.setId(id);
        ProtoWriter w = new ProtoWriter();
        w.writeInt(errorCode);
        r.setPayload(w.toByteArray());
        conn.sendBytes(r.toBytes());
    }
}
