package NorvaNo;

/**
 * A user's listener for the events of a DigestWrapper.
 */
public interface DigestListener extends DigestEvents {
}
