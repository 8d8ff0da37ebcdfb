package NorvaNo;

/**
 * Receives the events a GisbSender passes on.
 */
public interface GisbSenderListener extends GisbSenderEvents
{
}
