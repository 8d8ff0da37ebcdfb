package NorvaNo;

/**
 * The common type of the marker interfaces: a class states what it is by implementing one.
 */
public interface BaseMarker {
}
