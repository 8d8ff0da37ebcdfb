/*
 * Declares no members of its own and only extends BaseMarker.
 */
package NorvaNo;

public interface RestMarker2 extends BaseMarker{}
