package NorvaNo;

/**
 * Kind of a trace entry: plain information, a warning, or an action the engine takes.
 */
public enum LogLevel {
    /**
     * Kinds only; these constants carry no numeric verbosity.
     */
    INFO,
    WARNING,
    ACTION
}
