package NorvaNo;

/**
 * Who a component reports to. With WriteToProgressEvent on, the data the component writes is
 * handed to its owner as it goes (see {@link ComponentBase#writeTo}).
 */
public interface ComponentOwner {
    /** Takes length bytes of the data the component wrote, from the start of the array. */
    void onProgress(byte[] data, int length);
}
