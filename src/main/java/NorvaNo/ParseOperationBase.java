package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Base of the operations that read a JSON resource through a {@link ResponseParser}: the
 * subclass sets up {@link #parser}, {@link #process(RSBContext)} reads the uri inputs (local files
 * or http/https URLs, with the server paging inputs) or the text input into it, and the rows go to
 * the parser's collector. A failure is kept in {@link #error} for the subclass to throw once the
 * read is over; {@link #request} is the HTTP exchange of the last read (its response headers).
 * With the parsedata input off the resource is not parsed: its text is pushed as "content".
 */
public class ParseOperationBase {
    /** The parser the resource goes to (null when parsedata is off). */
    protected ResponseParser parser;
    /** The error of the last read, or null. */
    protected RSBException error;
    /** The HTTP exchange of the last read, or null for other sources. */
    protected HttpExchange request;

    private final Loader loader = new Loader();

    /** The JSON loader, reading into this operation's parser. */
    private final class Loader extends JsonOperationBase {
        /**
         * The pending error is cleared first so that a failure from an earlier uri is not picked
         * up again.
         */
        void read(RSBContext context, String uri, boolean single) throws RSBException {
            // Copied before every read, so the loader always uses the parser the subclass has set
            // at that moment.
            super.parser = ParseOperationBase.this.parser;
            singleRequest = single;
            pendingError = null;
            try {
                processUri(context, uri);
            } finally {
                // Set in finally so the HTTP exchange and its headers are kept even when the read
                // throws.
                request = response;
            }
            // Only the first error is kept; a later uri does not replace it.
            if (pendingError != null && error == null) {
                error = pendingError;
            }
        }

        void stop() {
            stopParsing();
        }
    }

    /** Reads every uri input (or the text input) into the parser; a failure goes to {@link #error}. */
    protected void process(RSBContext context) throws RSBException {
        error = null;
        request = null;
        try {
            int count = context.getInputCount("uri");
            String text = context.getInput("text");
            // The text input is read only when there is no uri input; when both are given, the
            // uris are read.
            if (count == 0 && !StringUtil.isNullOrEmpty(text)) {
                readText(context, text);
            } else if (count == 0) {
                throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, "The uri or text attribute must be specified."));
            }
            for (int i = 0; i < count; i++) {
                // Each uri is parsed from a fresh parser state.
                if (parser != null) {
                    parser.reset();
                }
                loader.read(context, context.getInput("uri", i), count == 1);
            }
        } catch (RSBException e) {
            // Keeps an error the loader already recorded, rather than the exception it may
            // rethrow.
            if (error == null) {
                error = e;
            }
        } catch (RuntimeException e) {
            if (error == null) {
                error = ExceptionHelper.asRsbExceptionDefault(e);
            }
        } finally {
            if (context.getOutputItem().isVectorItem()) {
                // the parser fills the output item as a vector item; leave it plain again
                context.getOutputItem().useVectorItem(false);
                context.getOutputItem().clearAttrs("*");
            }
        }
    }

    private void readText(RSBContext context, String text) throws RSBException {
        // With parsedata off, the text is pushed as one row with a content attribute.
        if (parser == null) {
            context.setOutput("content", text);
            context.pushItem();
            return;
        }
        parser.reset();
        parser.parse(text);
    }

    /** Stops the read: the rest of the resource is skipped (enough rows were seen). */
    protected void finishScan() {
        if (parser != null) {
            parser.stop();
        }
        loader.stop();
    }
}
