package NorvaNo;

/**
 * The common type of the sources that rows and values are read from.
 */
public interface BaseSource {
}
