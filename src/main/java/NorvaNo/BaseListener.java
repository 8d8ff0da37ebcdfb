package NorvaNo;

/**
 * Common root of the callback interfaces components report through.
 */
public interface BaseListener extends java.util.EventListener {
}
