/*
 * Empty interface with no members.
 */
package NorvaNo;

public interface StatementMarker {
}
