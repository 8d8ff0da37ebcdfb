package NorvaNo;

/**
 * Contract for a block crypto handler: initialize with a config before use, release when done.
 */
public interface CryptoHandler {


    /**
     * Sets up the handler with the given configuration.
     *
     * @param config The configuration to use.
     * @throws AuthException If setup fails.
     */
    void initialize(CryptoConfig config) throws AuthException;


    /**
     * Frees whatever initialize acquired; getState reflects the configuration given to initialize.
     */
    void release();


    /**
     * Returns the current configuration.
     *
     * @return The current CryptoConfig.
     */
    CryptoConfig getState();


    /**
     * Processes a data block.
     *
     * @param data      The data to process.
     * @param algorithm The algorithm name.
     * @param mode      The operation mode.
     * @return The processed data.
     * @throws AuthException If processing fails.
     */
    byte[] encryptBlock(byte[] data, String algorithm, int mode) throws AuthException;


    /**
     * Checks the data against the given verification data.
     *
     * @param data       The data to verify.
     * @param verifyData The verification data.
     * @param algorithm  The algorithm name.
     * @return true if the data passes the check, false otherwise.
     * @throws AuthException If verification fails.
     */
    boolean verifyBlock(byte[] data, byte[] verifyData, String algorithm) throws AuthException;
}
