package NorvaNo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import rssbus.RSBException;

/**
 * One request to a storage service's REST API. Its response goes to a client ({@link HttpExecutor},
 * which keeps the body) or, as it arrives, to a storage request ({@link ExecuteRequest}: the
 * response headers and the data). A failed response is a {@link RequestFailedException} whose
 * code is the HTTP status ("404"). The transfer can be paused, resumed and cancelled from another
 * thread.
 */
public class RestSession extends HttpExchange {
    private HttpExecutor client;
    private ExecuteRequest request;
    private volatile boolean cancelled;
    private final Object pauseLock = new Object();
    private boolean paused;

    public RestSession(HttpRequestSettings settings) {
        super(settings);
    }

    /** The client that keeps the body of the response. */
    public void setClient(HttpExecutor client) {
        this.client = client;
    }

    /** The storage request the data of the response goes to. */
    public void setRequest(ExecuteRequest request) {
        this.request = request;
    }

    /** Sends the request with GET. */
    public void execute() throws RSBException {
        execute("GET");
    }

    /** Sends the request with the method and hands the response on. */
    public void execute(String method) throws RSBException {
        // A set client, or no storage request at all, sends the response to a client. A new
        // HttpExecutor is made when neither is set.
        if (client != null || request == null) {
            (client != null ? client : new HttpExecutor()).execute(this, method);
            return;
        }
        InputStream in = open(method);
        // Headers reach the request before any data.
        for (Map.Entry<String, String> h : getResponseHeaders().entrySet()) {
            request.setHeader(h.getKey(), h.getValue());
        }
        byte[] buffer = new byte[65536];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                // The pause is checked after a chunk is read and before it is written. A paused
                // transfer holds one chunk.
                waitWhilePaused();
                if (cancelled || request.cancelled) {
                    throw ExceptionHelper.create("The transfer of {0} was cancelled.", UrlUtils.sanitizeUrl(getSettings().getUrl()));
                }
                request.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.HTTP, "Unable to read the response of "
                    + UrlUtils.sanitizeUrl(getSettings().getUrl()) + ": " + StringUtil.getErrorMessage(e)));
        } finally {
            // The exchange is closed on every path, cancel and read failures included.
            close();
        }
    }

    /** Sends the request; a failed response is a RequestFailedException with the HTTP status. */
    @Override
    public InputStream open(String method) throws RSBException {
        try {
            return super.open(method);
        } catch (RequestFailedException e) {
            throw e;
        } catch (RSBException e) {
            int status = getStatusCode();
            // A status below 400, including no status at all, keeps the original error.
            if (status < 400) {
                throw e;
            }
            throw new RequestFailedException(new ErrorDetail.Builder().category(ErrorCategory.HTTP).code(status)
                    .message(e.getMessage()).property("exception.code", String.valueOf(status))
                    .property("http.status", String.valueOf(status)).build(), e);
        }
    }

    /** Holds the transfer after its current chunk until {@link #resume()}. */
    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /** Stops the transfer at its next chunk. */
    public void cancel() {
        // The flag is set before resume, so a paused transfer wakes and sees it. It is volatile,
        // so the read loop sees it without the lock.
        cancelled = true;
        resume();
    }

    private void waitWhilePaused() {
        synchronized (pauseLock) {
            while (paused && !cancelled) {
                try {
                    // A timed wait rechecks the flags even if a notify is missed.
                    pauseLock.wait(200);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the wait ends, so the transfer goes on.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
