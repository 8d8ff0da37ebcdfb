/*
 * Digest parameters with rate 136, output size 256 and capacity 512.
 */
package NorvaNo;

public class BufferSizes extends DigestParameters {
    public BufferSizes() {
        this.rate = 136;
        this.outputSize = 256;
        this.capacity = 512;
    }
}
