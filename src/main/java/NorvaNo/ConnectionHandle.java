/*
 * Marker interface that extends Handle and adds no members.
 */
package NorvaNo;

public interface ConnectionHandle extends Handle {
}
