/*
 * Callback interface, extending BaseStatusSink, with one method for each kind of report: errors,
 * named errors, events, warnings, details, detail pairs, notices and binary blobs.
 */
package NorvaNo;

public interface ResponseHandler extends BaseStatusSink
{
    public void onError(int columns, String data);
    
    public void onNamedError(String columns, int rows, String data);
    
    public void onEvent(String columns, String data, boolean namespace, long flag, String tag, boolean widths);
    
    public void onWarning(int code, String data);
    
    public void onDetail(int rows, String object, String values);

    public void onDetailPair(int code, String message, String name, String value);
    
    public void onNotice(int code, String message, String value);
    
    
    public void onBlob(int rows, String integers, String data, long namespace, int flag, byte[] flags, boolean[] widths);
}
