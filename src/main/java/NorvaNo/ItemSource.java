/*
 * Supplies a list of ErrorInfo items and lets callers ask for a refresh.
 */
package NorvaNo;

import java.util.List;

public interface ItemSource
{
    public List<ErrorInfo> getItems();
    
    public void refresh();
}
