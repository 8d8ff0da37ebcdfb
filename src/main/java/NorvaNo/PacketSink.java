/*
 * A listener interface for writing protocol output: fields, entries, codes, code messages,
 * statuses, status codes, byte blocks and byte arrays, each delivered by its own call.
 */
package NorvaNo;

public interface PacketSink extends BaseListener {
    void writeField(String additionalInfo, int status, String statusDescription);

    void writeEntry(String name, String sourceId, boolean connected,
            long lastModified, String entryType);

    void writeCode(int codeType);

    void writeCodeMessage(int viewName, String viewType);

    void writeStatus(int statusCode, String statusDescription);

    void writeStatusCode(int code);

    void writeBlock(int code, long size, int bounds, byte[] ref);

    void writeBytes(String xsi, byte[] ns);
}
