package NorvaNo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A log file (the Logfile connection property) shared by every logger that names the same file:
 * {@link #open} hands out the one target of a path and counts its users, {@link #release} closes
 * the file when the last one lets go. A line is written when its level is at most the target's
 * level (the Verbosity property, 1-5; level 0 always) and every filter accepts it (LogModules).
 * Lines are appended as "time [label] [tag] message" and also handed to the added sinks.
 */
public class LogTarget {
    private static final Map<String, LogTarget> TARGETS = new HashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final String name;
    private int users;
    private int level = 1;
    private String tag = "";
    private String label = "";
    private final List<LogSink> sinks = new ArrayList<>();
    private final List<LogFilter> filters = new ArrayList<>();
    private Writer out;

    private LogTarget(String name) {
        this.name = name;
    }

    /**
     * The target writing to the given file, opened (appending) on first use; each call counts
     * one user, to be given back with {@link #release}.
     */
    public static LogTarget open(String logfile) {
        if (logfile == null || logfile.trim().isEmpty())
            throw new IllegalArgumentException("Logfile is empty.");
        String key = new File(logfile.trim()).getAbsolutePath();
        synchronized (TARGETS) {
            LogTarget t = TARGETS.get(key);
            if (t == null) {
                t = new LogTarget(key);
                TARGETS.put(key, t);
            }
            t.users++;
            return t;
        }
    }

    /** Gives back one use of the named target; the last one closes the file. */
    public static void release(String name) {
        if (name == null)
            return;
        LogTarget t;
        synchronized (TARGETS) {
            t = TARGETS.get(name);
            if (t == null || --t.users > 0)
                return;
            TARGETS.remove(name);
        }
        t.close();
    }

    /** The absolute path of the file. */
    public String getName() {
        return name;
    }

    public synchronized int getLevel() {
        return level;
    }

    /** Sets the verbosity from its text ("1" to "5"); text that is not a number leaves it. */
    public synchronized void setLevel(String logLevel) {
        if (logLevel == null)
            return;
        try {
            level = Integer.parseInt(logLevel.trim());
        } catch (NumberFormatException e) {
            // not a number: keep the level
        }
    }

    public synchronized void setTag(String tag) {
        this.tag = tag == null ? "" : tag;
    }

    public synchronized void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public synchronized void addSink(LogSink s) {
        if (s != null)
            sinks.add(s);
    }

    public synchronized void addFilter(LogFilter f) {
        if (f != null)
            filters.add(f);
    }

    /** Appends one message as a line, if its level and the filters let it through. */
    public synchronized void write(int logLevel, String fullMessage) {
        if (logLevel > level)
            return;
        for (LogFilter f : filters) {
            if (!f.accept(logLevel, fullMessage))
                return;
        }
        StringBuilder line = new StringBuilder(LocalDateTime.now().format(TIME));
        if (!label.isEmpty())
            line.append(" [").append(label).append(']');
        if (!tag.isEmpty())
            line.append(" [").append(tag).append(']');
        line.append(' ').append(fullMessage);
        String text = line.toString();
        try {
            if (out == null) {
                File f = new File(name);
                File dir = f.getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
            }
            out.write(text);
            out.write(System.lineSeparator());
            out.flush();
        } catch (IOException e) {
            // A log that cannot be written must not break the work being logged.
            close();
        }
        for (LogSink s : sinks)
            s.write(logLevel, text);
    }

    private synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // already unusable
            }
            out = null;
        }
    }
}
