package NorvaNo;

/**
 * What an {@link ItemSlot} hands its pending bytes to; each handler brings its own callbacks.
 */
interface SlotHandler {
}
