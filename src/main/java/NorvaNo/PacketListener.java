package NorvaNo;

/**
 * Callback root for components that report packets.
 */
public interface PacketListener extends BaseListener {
}
