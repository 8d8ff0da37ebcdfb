/*
 * Marker interface that adds nothing to PacketListener's contract.
 */
package NorvaNo;

public interface PacketHandler extends PacketListener { }
