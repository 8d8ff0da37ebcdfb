/*
 * Record read from a ResponseReader: a byte block, a name, and an entry list that is present only
 * when a boolean flag reads true.
 */
package NorvaNo;

import java.util.Vector;

class Payload
{
    public byte[] data = Constants.EMPTY_BYTES;
    
    public String name = "";
    
    /**
     * Remains null when the flag is false.
     */
    public Vector<PayloadEntry> items = null;
    
    public void readFrom(ResponseReader rdr)
    {
        rdr.beginRecord();
        data = rdr.readOctets();
        name = rdr.readString();
        if (rdr.readBoolean())
        {
            items = new Vector<PayloadEntry>();
            PayloadEntry.readAll(rdr, items);
        }
        rdr.endRecord();
    }
}
