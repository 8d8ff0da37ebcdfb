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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A log file (the Logfile connection property) shared by every logger that names the same file:
 * {@link #open} hands out the one target of a path and counts its users, {@link #release} closes
 * the file when the last one lets go. A line is written when its level is at most the target's
 * level (the Verbosity property, 1-5; level 0 always) and every filter accepts it (LogModules).
 * Lines are appended as "time [label] [tag] message" and also handed to the added sinks.
 * A line that would take the file past the size limit (MaxLogFileSize) goes to a new file named
 * after the Logfile with the date and time before the extension; when more files than the count
 * (MaxLogFileCount) exist, the oldest are deleted.
 */
public class LogTarget {
    /**
     * One target per absolute path; every read or change of the map synchronizes on it.
     */
    private static final Map<String, LogTarget> TARGETS = new HashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private final String name;
    private int users;
    private int level = 1;
    private String tag = "";
    private String label = "";
    private final List<LogSink> sinks = new ArrayList<>();
    private final List<LogFilter> filters = new ArrayList<>();
    private Writer out;
    private File current;
    private long written;
    /**
     * 100 << 20 = 104,857,600 bytes.
     */
    private long maxSize = 100L << 20;
    /**
     * -1 means keep every file.
     */
    private int maxCount = -1;

    private LogTarget(String name) {
        this.name = name;
        this.current = new File(name);
    }

    /**
     * The target writing to the given file, opened (appending) on first use; each call counts
     * one user, to be given back with {@link #release}.
     */
    public static LogTarget open(String logfile) {
        if (logfile == null || logfile.trim().isEmpty())
            throw new IllegalArgumentException("Logfile is empty.");
        // Relative names resolve against the working directory, so loggers giving the same
        // relative name share one target.
        String key = new File(logfile.trim()).getAbsolutePath();
        synchronized (TARGETS) {
            LogTarget t = TARGETS.get(key);
            if (t == null) {
                t = new LogTarget(key);
                TARGETS.put(key, t);
            }
            // Every call counts, even from the same caller; each needs its own release.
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
            // The map is keyed by the absolute path, so callers pass getName(), not the raw
            // Logfile text.
            t = TARGETS.get(name);
            if (t == null || --t.users > 0)
                return;
            TARGETS.remove(name);
        }
        // The file is closed outside the map lock; close locks the target itself.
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
            // Any integer is kept, with no check against 1-5. A level of 0 writes only level-0
            // lines.
            level = Integer.parseInt(logLevel.trim());
        } catch (NumberFormatException e) {
            // not a number: keep the level
        }
    }

    /**
     * Sets the size limit of one file ("100MB", "10 MB", "512KB", "1GB" or plain bytes; 1024 per
     * step; unset or not a size: 100MB, 0 or less: none) and the number of files kept (0 or less: all).
     */
    public synchronized void setLimits(String size, String count) {
        // Reset first, so a size that does not parse gives 100MB rather than the previous limit.
        maxSize = 100L << 20;
        // At most 15 digits, so Long.parseLong cannot fail. Examples: "10 MB" gives 10 << 20 =
        // 10,485,760, "512KB" gives 524,288, and "2048" gives 2048 bytes.
        Matcher m = Pattern.compile("(?i)\\s*(-?\\d{1,15})\\s*([KMG]?)B?\\s*").matcher(size == null ? "" : size);
        if (m.matches()) {
            // The position in "KMG" plus one gives 1, 2 or 3, and each step shifts by 10.
            int unit = m.group(2).isEmpty() ? 0 : "KMG".indexOf(Character.toUpperCase(m.group(2).charAt(0))) + 1;
            maxSize = Long.parseLong(m.group(1)) << (10 * unit);
        }
        try {
            maxCount = count == null || count.trim().isEmpty() ? -1 : Integer.parseInt(count.trim());
        } catch (NumberFormatException e) {
            maxCount = -1;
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
        // Counted as UTF-8 with the line separator, matching what the writer puts in the file.
        long bytes = (text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8).length;
        try {
            // With no file open, the size is read from disk, so appending to an existing file, or
            // reopening after a failed write, counts what is already there.
            if (out == null)
                written = current.length();
            // written > 0 means an empty file always takes the line, even one longer than the
            // limit, so rotation cannot repeat forever.
            if (maxSize > 0 && written > 0 && written + bytes > maxSize) {
                // Later lines go to the dated file; the Logfile itself is left as it is.
                close();
                current = rotated();
                written = 0;
            }
            if (out == null) {
                File dir = current.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8));
                // Pruning runs only when a file is opened: on the first write and after each
                // rotation.
                prune();
            }
            written += bytes;
            out.write(text);
            out.write(System.lineSeparator());
            // Flushed per line, so the file holds every accepted line even if the process stops.
            out.flush();
        } catch (IOException e) {
            // A log that cannot be written must not break the work being logged.
            close();
        }
        // Sinks get every line that passed level and filters, even when the file write failed.
        for (LogSink s : sinks)
            s.write(logLevel, text);
    }

    /** A file not yet there: the Logfile name with the date and time (and a number if taken). */
    private File rotated() {
        File f = new File(name);
        String[] parts = nameParts();
        String stamp = parts[0] + "_" + LocalDateTime.now().format(STAMP);
        File next = new File(f.getParentFile(), stamp + parts[1]);
        for (int n = 1; next.exists(); n++)
            next = new File(f.getParentFile(), stamp + String.format("_%03d", n) + parts[1]);
        return next;
    }

    /** The Logfile's name before its extension, and the extension (with its dot, or ""). */
    private String[] nameParts() {
        String file = new File(name).getName();
        int dot = file.lastIndexOf('.');
        // dot > 0, so a name like ".log" counts as having no extension.
        return dot > 0 ? new String[] {file.substring(0, dot), file.substring(dot)} : new String[] {file, ""};
    }

    /** Deletes the oldest of the Logfile and its dated files while there are more than the count. */
    private void prune() {
        File dir = new File(name).getParentFile();
        if (maxCount <= 0 || dir == null)
            return;
        String[] parts = nameParts();
        Pattern dated = Pattern.compile(Pattern.quote(parts[0] + "_") + "\\d{8}_\\d{6}(_\\d{3,})?" + Pattern.quote(parts[1]));
        String file = new File(name).getName();
        // The file in use is left out of the list, so it is never deleted.
        File[] files = dir.listFiles((d, n) -> (n.equals(file) || dated.matcher(n).matches()) && !n.equals(current.getName()));
        if (files == null || files.length < maxCount)
            return;
        // Oldest first: by time written, then by name (the Logfile before the dated names).
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        // Deletes files.length - maxCount + 1 files. Example: count 3 and five older files deletes
        // 3, leaving 2 plus the current one.
        for (int i = 0; i <= files.length - maxCount; i++)
            files[i].delete();
    }

    /**
     * Also called from write and release; the lock is reentrant.
     */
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
