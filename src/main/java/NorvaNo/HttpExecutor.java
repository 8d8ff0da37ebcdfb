package NorvaNo;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import rssbus.RSBException;

/**
 * Runs an {@link HttpExchange} to the end: sends it, reads the whole response body and returns
 * it as text in the charset the response names (UTF-8 when it names none). A failed response
 * (status 400 or more) throws, with the status and the error text of the body; that body stays
 * readable with {@link #readErrorBody()}.
 */
public class HttpExecutor {
    private byte[] responseBytes;
    private String errorBody;
    private String body;

    /** Sends the request with the method and returns the response text. */
    public String execute(HttpExchange exchange, String method) throws RSBException {
        // Clearing all three first means that after a failed call, getBody and getResponseBytes
        // give null rather than the previous response.
        responseBytes = null;
        errorBody = null;
        body = null;
        try {
            InputStream in = exchange.open(method);
            responseBytes = HttpExchange.readFully(in);
        } catch (RSBException e) {
            // The error body is taken from the exchange before rethrowing, so readErrorBody still
            // has it after the caller catches the exception.
            errorBody = exchange.getErrorBody();
            throw e;
        } catch (java.io.IOException e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.HTTP, "Unable to read the response: " + StringUtil.getErrorMessage(e)));
        }
        String cs = HttpRequestSupport.extractCharset(exchange.getResponseCharset());
        Charset charset = StandardCharsets.UTF_8;
        if (!StringUtil.isNullOrEmpty(cs)) {
            try {
                // An unknown or malformed name throws an IllegalArgumentException subclass, so the
                // body falls back to UTF-8 instead of failing.
                charset = Charset.forName(cs);
            } catch (IllegalArgumentException e) {
                // an unknown charset name: read as UTF-8
            }
        }
        // body is set only when the whole response was read, so it stays null on any failure.
        body = new String(responseBytes, charset);
        return body;
    }

    /** The text of the last response (null when it failed). */
    public String getBody() {
        return body;
    }

    /** Same as execute with POST. */
    public String send(HttpExchange exchange) throws RSBException {
        return execute(exchange, "POST");
    }

    /** Same as execute with GET. */
    public String fetchText(HttpExchange exchange) throws RSBException {
        return execute(exchange, "GET");
    }

    /** The body of the last response as bytes (null when it failed). */
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /** The body text of the last failed response, or null. */
    public String readErrorBody() {
        return errorBody;
    }
}
