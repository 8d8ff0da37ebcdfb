package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * What a log message is about: a module path (for example "OAuth" or "General/XMLValidation")
 * plus qualifiers such as the connection, the target table or the query id. Instances are
 * immutable; each qualifier method returns a new category. The module names are what the
 * LogModules connection property lists.
 */
public final class LogCategory {
    /**
     * The empty path makes children of ROOT start without a slash, and it prints as "Default".
     */
    public static final LogCategory ROOT = new LogCategory("", null);
    public static final LogCategory GENERAL = ROOT.child("General");
    public static final LogCategory AUTH = ROOT.child("Auth");
    public static final LogCategory OAUTH = ROOT.child("OAuth");
    public static final LogCategory CACHE = ROOT.child("Cache");
    public static final LogCategory CONFIGURATION = ROOT.child("Configuration");
    public static final LogCategory DATA = ROOT.child("Data");
    public static final LogCategory DATABASE = ROOT.child("Database");
    public static final LogCategory DROP = ROOT.child("Drop");
    public static final LogCategory ERROR = ROOT.child("Error");
    public static final LogCategory EXCEPTION = ROOT.child("Exception");
    public static final LogCategory MESSAGE = ROOT.child("Message");
    public static final LogCategory QUERY = ROOT.child("Query");
    public static final LogCategory RETRY = ROOT.child("Retry");
    public static final LogCategory STORAGE = ROOT.child("Storage");

    private final String path;
    private final List<String> qualifiers;

    private LogCategory(String path, List<String> qualifiers) {
        this.path = path;
        // A null list becomes a fresh empty one, so qualifiers is never null.
        this.qualifiers = qualifiers == null ? new ArrayList<>() : qualifiers;
    }

    private LogCategory with(String qualifier) {
        // The list is copied before the add, so the category this is called on keeps its
        // qualifiers.
        List<String> q = new ArrayList<>(qualifiers);
        q.add(qualifier);
        return new LogCategory(path, q);
    }

    /** A sub-module of this one, for example ROOT.child("Engine") or GENERAL.child("XMLValidation"). */
    public LogCategory child(String name) {
        // The child shares its parent's qualifier list. That holds only because no method changes
        // a list in place; with() always copies first.
        return new LogCategory(path.isEmpty() ? name : path + "/" + name, qualifiers);
    }

    /** Qualifies the message with the connection it belongs to. */
    public LogCategory forConnection(Object connectionId) {
        return with("connection=" + connectionId);
    }

    /** Qualifies the message with the table or object it acts on. */
    public LogCategory forTarget(Object target) {
        return with("target=" + target);
    }

    public LogCategory withQueryId(Object queryId) {
        return with("query=" + queryId);
    }

    public LogCategory withDetail(String detail) {
        return with(detail);
    }

    /** Renders as "Module/Sub q1 q2", the text LoggerBase puts in brackets. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(path.isEmpty() ? "Default" : path);
        for (String q : qualifiers)
            sb.append(' ').append(q);
        return sb.toString();
    }

    /**
     * The module names of the category in a message written by LoggerBase ("[Module/Sub ...]
     * text"): each part of the path, so "General/XMLValidation" gives both names.
     */
    static List<String> modulesOf(String fullMessage) {
        List<String> out = new ArrayList<>();
        if (fullMessage == null)
            return out;
        int open = fullMessage.indexOf('[');
        int close = open < 0 ? -1 : fullMessage.indexOf(']', open);
        // A message with no ']' after its first '[' gives an empty list.
        if (close < 0)
            return out;
        String inside = fullMessage.substring(open + 1, close).trim();
        // Qualifiers follow the path after the first space, so only the text before it is split.
        // Example: "[General/XMLValidation connection=3] x" gives General and XMLValidation.
        int sp = inside.indexOf(' ');
        String p = sp < 0 ? inside : inside.substring(0, sp);
        for (String part : p.split("/")) {
            if (!part.isEmpty())
                out.add(part);
        }
        return out;
    }
}
