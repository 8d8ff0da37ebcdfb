package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import rssbus.RSBException;

/**
 * The storage request of {@link QueryExecutor2#execute(ExecuteRequest)}: it receives the data a
 * source downloads and hands it to the reader of the query. The bytes go to the executor's
 * output stream when it has one, and, decoded to characters, to its observer: the charset is the
 * one the response header names (unless OverrideCharset is set), else the charset input; a byte
 * order mark at the start is dropped. The source calls {@link #setHeader(String, String)} for each
 * response header, {@link #write(byte[], int, int)} for the data and {@link #finish()} at its end.
 * For a while the data can be sent elsewhere ({@link #open(Stream)}), as when an archive is
 * copied to a temporary file to be read.
 */
public class ExecuteRequest {
    protected final QueryExecutor2 context;
    /** Set when the request was cancelled; a transfer in progress stops at its next chunk. */
    public volatile boolean cancelled;

    private final Hashtable<String, String> headers = new Hashtable<String, String>();
    private ErrorDetail.Builder requestBuilder;
    private Stream redirect;
    private long progress;
    private CharsetDecoder decoder;
    private byte[] carry = new byte[0];

    public ExecuteRequest(QueryExecutor2 context) throws RSBException {
        this.context = context;
    }

    /** The executor the request belongs to. */
    public QueryExecutor2 getContext() {
        return context;
    }

    /** Takes a header of the response; the Content-Type names the charset of the data. */
    public void setHeader(String key, String value) {
        if (key != null && value != null) {
            // Names are stored in lower case, so getHeader finds them in any case; a null name or
            // value is dropped.
            headers.put(key.toLowerCase(Locale.ROOT), value);
        }
    }

    /** A header of the response by name (any case), or null. */
    public String getHeader(String key) {
        return key == null ? null : headers.get(key.toLowerCase(Locale.ROOT));
    }

    /** The error details of the transfer (its URL), added to the errors it raises. */
    public void setRequestBuilder(ErrorDetail.Builder builder) {
        this.requestBuilder = builder;
    }

    public ErrorDetail.Builder getRequestBuilder() {
        return requestBuilder;
    }

    /** The number of data bytes received so far. */
    public long getProgress() {
        return progress;
    }

    /** The transaction the request runs in (the context's "transaction" object), or null. */
    public Object getTransaction() throws RSBException {
        return context.getContext().getObject("transaction");
    }

    /** Whether the query runs as a prepared statement, with parameters. */
    public boolean isPrepared() throws RSBException {
        Object parameters = context.getContext().getObject("parameters");
        // A parameters object with no entries counts as not prepared.
        return parameters instanceof Parameters && !((Parameters) parameters).isEmpty();
    }

    /** Sends the data to the stream instead, until {@link #endRedirect()}. */
    public void open(Stream target) {
        this.redirect = target;
    }

    public void endRedirect() {
        this.redirect = null;
    }

    /** The data as an OutputStream (for copying a source's stream). */
    public OutputStream asOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array write, so counting, cancelling and decoding
                // apply to it too.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    ExecuteRequest.this.write(b, off, len);
                } catch (RSBException e) {
                    // OutputStream.write may throw only IOException, so the RSBException travels
                    // as its cause.
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    /** Takes the next chunk of data. */
    public void write(byte[] data, int offset, int length) throws RSBException {
        // Checked before the length, so even an empty chunk fails once the request is cancelled.
        if (cancelled) {
            throw ExceptionHelper.create("The request was cancelled.");
        }
        if (length <= 0) {
            return;
        }
        // Redirected bytes count toward the progress as well.
        progress += length;
        try {
            if (redirect != null) {
                redirect.write(data, offset, length);
                // Redirected data reaches neither the output stream nor the observer.
                return;
            }
            Stream out = context.getOutputStream();
            if (out != null) {
                out.write(data, offset, length);
            }
            if (context.getObserver() != null) {
                // Decoding runs only when there is an observer; false means more data may follow.
                decode(data, offset, length, false);
            }
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        }
    }

    /** The end of the data of one download: the last characters go out and the observer is closed. */
    public void finish() throws RSBException {
        // A finish while the data is redirected does nothing, and the decoder state of the main
        // data is kept.
        if (redirect != null) {
            return;
        }
        try {
            if (context.getObserver() != null) {
                // An empty final call pushes out the bytes still held back.
                decode(new byte[0], 0, 0, true);
                context.getObserver().close();
            }
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionHelper.asRsbExceptionDefault(e);
        } finally {
            // Reset even on failure, so the next download finds its own charset and byte order
            // mark.
            decoder = null;
            carry = new byte[0];
        }
    }

    /** Stops the transfer at its next chunk. */
    public void cancel() {
        cancelled = true;
    }

    /** Ends the request; a transfer still running stops. */
    public void close() {
        redirect = null;
    }

    // The byte order mark is looked for in the first four bytes, so they are held back until
    // there are four (or the data ends); an incomplete character at the end of a chunk waits for
    // the next one.
    private void decode(byte[] data, int offset, int length, boolean end) throws Exception {
        byte[] joined = Arrays.copyOf(carry, carry.length + length);
        System.arraycopy(data, offset, joined, carry.length, length);
        carry = new byte[0];
        int start = 0;
        if (decoder == null) {
            // A first chunk of three bytes waits for more; at the end it is decoded as it is.
            if (joined.length < 4 && !end) {
                carry = joined;
                return;
            }
            String charset = charset();
            // A mark needs at least two bytes, so a one-byte body is decoded with the charset
            // alone.
            if (joined.length >= 2) {
                boolean[] utf8 = new boolean[1];
                int[] bom = new int[1];
                String marked = TextDecoder.detectEncoding(Arrays.copyOf(joined, Math.min(4, joined.length)), charset, utf8, bom);
                // A byte order mark overrides the header and the charset input; decoding starts
                // after it, so for a three-byte mark at byte 3.
                if (bom[0] > 0) {
                    charset = marked;
                    start = bom[0];
                }
            }
            // Bad or unmappable bytes become replacement characters instead of failing the
            // transfer.
            decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
        ByteBuffer in = ByteBuffer.wrap(joined, start, joined.length - start);
        // The buffer starts at 64 characters at least; output larger than that is handled by the
        // overflow loop below.
        CharBuffer out = CharBuffer.allocate(Math.max(64, joined.length + 16));
        while (true) {
            CoderResult r = decoder.decode(in, out, end);
            emit(out);
            // On overflow the buffer has just been emitted and emptied, so decoding goes on into
            // it.
            if (!r.isOverflow()) {
                break;
            }
        }
        // The bytes of a character cut at the end of a chunk are carried to the next one; at the
        // end they are decoded as malformed and replaced.
        if (in.hasRemaining() && !end) {
            carry = new byte[in.remaining()];
            in.get(carry);
        }
        if (end) {
            // Flushed only after the final decode call.
            decoder.flush(out);
            emit(out);
        }
    }

    private void emit(CharBuffer out) throws Exception {
        out.flip();
        if (out.hasRemaining()) {
            // After flip() the position is 0, so the array is read from its start.
            context.getObserver().write(out.array(), out.position(), out.remaining());
        }
        out.clear();
    }

    private String charset() throws RSBException {
        // An empty charset input means UTF-8.
        String charset = StringUtil.isNullOrEmpty(context.getCharset()) ? "utf-8" : context.getCharset();
        if (!context.isOverrideCharset()) {
            String named = HttpRequestSupport.extractCharset(StringUtil.defaultIfEmpty(getHeader("Content-Type"), ""));
            if (!StringUtil.isNullOrEmpty(named)) {
                charset = named;
            }
        }
        try {
            // An unknown or illegal charset name falls back to UTF-8 instead of failing the
            // download.
            Charset.forName(charset);
            return charset;
        } catch (IllegalArgumentException e) {
            return "utf-8";
        }
    }
}
