package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the loggers: holds the verbosity level (1-5; a message of level n is written when n is
 * at most the level, level 0 messages always) and a tag put in front of every message, builds the
 * message text and hands it to {@link #write}. Subclasses say where the text goes.
 */
public abstract class LoggerBase implements Logger2 {
    /**
     * The default 1 lets messages of level 0 and 1 through.
     */
    protected int level = 1;
    protected String tag;
    /** Extra sinks every written message is also handed to. */
    protected List<LogSink> handlers = new ArrayList<>();

    protected LoggerBase(String tag) {
        // A null tag becomes empty so emit can test it without a null check.
        this.tag = tag == null ? "" : tag;
    }

    /** Sets the verbosity from its text ("1" to "5"); text that is not a number leaves it. */
    public void setLevel(String logLevel) {
        if (logLevel == null)
            return;
        try {
            // Trimmed first, so " 3 " sets 3; any int is taken as it is.
            level = Integer.parseInt(logLevel.trim());
        } catch (NumberFormatException e) {
            // not a number: keep the level
        }
    }

    /** Writes the full message (already formatted) to the destination. */
    protected abstract void write(int logLevel, String fullMessage);

    /** Whether there is a destination at all; without one nothing is formatted. */
    protected boolean hasTarget() {
        return true;
    }

    /** Last change to a message before it is formatted. */
    protected LogMessage adapt(LogMessage m) {
        return m;
    }

    /** Logs an uncategorized message. */
    @Override
    public void log(int logLevel, String message) {
        emit(logLevel, new LogMessage(logLevel, LogCategory.GENERAL, message, null, null, null));
    }

    @Override
    public void log(int logLevel, LogCategory category, String message) {
        emit(logLevel, new LogMessage(logLevel, category, message, null, null, null));
    }

    /** Logs a {@link java.text.MessageFormat} pattern with its arguments. */
    public void log(int logLevel, LogCategory category, String pattern, Object... args) {
        emit(logLevel, new LogMessage(logLevel, category, pattern, args, null, null));
    }

    public void log(int logLevel, LogCategory category, Throwable error) {
        emit(logLevel, new LogMessage(logLevel, category, null, null, error, null));
    }

    private void emit(int logLevel, LogMessage m) {
        // The level test comes first, so suppressed messages are never adapted or rendered.
        if (logLevel > level || !hasTarget())
            return;
        String text = adapt(m).render();
        // An empty tag adds no leading space: "x" stays "x", and with tag "T" it becomes "T x".
        String full = tag.isEmpty() ? text : tag + " " + text;
        write(logLevel, full);
        // The own destination gets the text first; a sink that throws stops the sinks after it.
        if (handlers != null) {
            for (LogSink s : handlers)
                s.write(logLevel, full);
        }
    }
}
