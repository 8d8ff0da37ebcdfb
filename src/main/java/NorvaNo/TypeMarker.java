/*
 * Empty marker interface with no members to implement.
 */
package NorvaNo;

public interface TypeMarker {
}
