package NorvaNo;

/**
 * The settings a CryptoHandler is initialized with; each handler defines what its settings hold.
 */
public interface CryptoConfig {
}
