package NorvaNo;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs errors that are handled where they happen, and script log messages, through
 * java.util.logging (logger "NorvaNo"). open() binds a logger to the current thread until it is
 * closed; its lines name that thread, and the static log calls made on the thread go to it.
 */
public class ErrorLogger implements AutoCloseable {

    /**
     * Every instance writes through this one logger, so its level decides what reaches the
     * handlers.
     */
    private static final Logger LOG = Logger.getLogger("NorvaNo");
    private static final ThreadLocal<ErrorLogger> CURRENT = new ThreadLocal<ErrorLogger>();
    /**
     * The fallback for threads with nothing bound: its scope is null, so its lines carry no
     * "(scope)" prefix.
     */
    private static final ErrorLogger DEFAULT = new ErrorLogger(null, null);

    private final String scope;
    private final ErrorLogger previous;

    private ErrorLogger(String scope, ErrorLogger previous) {
        this.scope = scope;
        this.previous = previous;
    }

    /** A logger whose lines name the scope (for a host, its transport), not bound to a thread. */
    protected ErrorLogger(String scope) {
        this(scope, null);
    }

    /**
     * Binds a new logger to the current thread; close() restores the one bound before.
     */
    public static ErrorLogger open() {
        // The logger bound before is kept, so nested opens on one thread unwind in order when
        // closed.
        ErrorLogger logger = new ErrorLogger(Thread.currentThread().getName(), CURRENT.get());
        CURRENT.set(logger);
        return logger;
    }

    /**
     * Logs an exception that was caught and not passed on, at FINE level.
     */
    public static void log(Throwable e) {
        ErrorLogger logger = CURRENT.get();
        (logger != null ? logger : DEFAULT).write(Level.FINE, ExceptionFormatter.format(e), e);
    }

    /**
     * Logs a script message at level "info", "warning" or "error" (any other level logs as info).
     */
    public void log(String source, String level, String message) {
        String lvl = level == null ? "" : level.toLowerCase(Locale.ROOT);
        Level l = lvl.equals("error") ? Level.SEVERE : lvl.equals("warning") ? Level.WARNING : Level.INFO;
        write(l, source == null ? message : "[" + source + "] " + message, null);
    }

    /**
     * Logs a failure with its exception at WARNING level.
     */
    public void log(String message, Throwable e) {
        write(Level.WARNING, message + ": " + ExceptionFormatter.format(e), e);
    }

    /**
     * Logs a failure with its exception at SEVERE level.
     */
    public void error(String message, Throwable e) {
        write(Level.SEVERE, message + ": " + ExceptionFormatter.format(e), e);
    }

    private void write(Level level, String message, Throwable e) {
        // Returns before the scope prefix is built when the level is off.
        if (!LOG.isLoggable(level)) {
            return;
        }
        String text = scope == null ? message : "(" + scope + ") " + message;
        if (e != null) {
            LOG.log(level, text, e);
        } else {
            LOG.log(level, text);
        }
    }

    @Override
    public void close() {
        // Closing a logger that is not the current one, as when closed out of order or on another
        // thread, leaves the binding unchanged.
        if (CURRENT.get() == this) {
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                // Removing the entry, not setting null, leaves nothing behind on pooled threads.
                CURRENT.remove();
            }
        }
    }
}
