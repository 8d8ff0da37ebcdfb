package NorvaNo;

import java.util.Locale;

/**
 * Decides whether a message reaches a {@link LogTarget}. Messages are the full text written by
 * {@link LoggerBase}: an optional "[tag] " and then "[Module...] text".
 */
public interface LogFilter {
    boolean accept(int level, String fullMessage);

    /**
     * The filter of the LogModules connection property: a list of module names separated by ';'
     * or ','. Only messages whose category module (or its sub-name) is in the list pass. Errors
     * (level 0) always pass. An empty list lets everything through.
     */
    static LogFilter modules(String logModules) {
        java.util.Set<String> names = new java.util.HashSet<>();
        if (logModules != null) {
            // Splits on ';' or ','. Blank entries are dropped, and names are lowercased so
            // matching ignores case.
            for (String s : logModules.split("[;,]")) {
                String t = s.trim();
                if (t.length() > 0)
                    names.add(t.toLowerCase(Locale.ROOT));
            }
        }
        return (level, fullMessage) -> {
            // An empty list or a level of 0 or below passes without looking at the message.
            if (names.isEmpty() || level <= 0)
                return true;
            // Any single path part is enough, so both "General" and "XMLValidation" let
            // "General/XMLValidation" messages through.
            for (String part : LogCategory.modulesOf(fullMessage)) {
                if (names.contains(part.toLowerCase(Locale.ROOT)))
                    return true;
            }
            return false;
        };
    }
}
