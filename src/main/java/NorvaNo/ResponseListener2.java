/*
 * Callbacks for a status code, raw data chunks and detailed message records.
 */
package NorvaNo;

public interface ResponseListener2
{
    public void onStatus(int code, String msg);
    
    public void onData(byte data[]);
    
    public void onRecord(int level, String msg, int severity, String code, String detail, String context,
                         int column);
}
