package NorvaNo;

/**
 * Sizes of a CipherEngine's pieces, for sizing buffers: the input block, and the most output one
 * input block can give (two blocks while the engine still has an IV to write before the data).
 */
class CipherSizes
{
    private CipherSizes()
    {
    }

    static int inputBlockSize(CipherEngine cipher)
    {
        return cipher.getBlockSize();
    }

    static int outputBlockSize(CipherEngine cipher)
    {
        // An engine with an IV still to write can emit the IV and one data block from one input
        // block.
        return cipher.isIvPending() ? 2 * cipher.getBlockSize() : cipher.getBlockSize();
    }
}
