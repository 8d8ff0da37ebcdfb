package NorvaNo;

/**
 * Watches a script context that ConnectionManager.createContext opens; the events of a queue are
 * run on behalf of the one that queued them.
 */
public interface Debugger
{
}
