package NorvaNo;

/**
 * The sizes of a sponge (SHA-3 / Keccak) digest: the rate in bytes that each permutation absorbs,
 * the output size in bits and the capacity in bits (rate * 8 + capacity = 1600).
 */
public class DigestParameters {
    /**
     * For example, SHA3-256 has a rate of 136 bytes, an output of 256 bits and a capacity of 512
     * bits, and 136*8+512=1600.
     */
    protected int rate;
    protected int outputSize;
    protected int capacity;

}
