package NorvaNo;

/**
 * Interface ParamSink defines a sink for writing parameters to.  The destination
 * of the parameters is up to the implementor.
 * 
@hidden
*/
public interface ParamSink
{
    /**
     * Implementations decide where each parameter lands, so callers cannot assume a particular
     * store.
     */
    public void setParamAt(int pos, String value);

    public void addListParam(String name, String value, String type, String[] list);

    public void addParam(String name, String value, String type);

    public void addParamWithSource(String name, String value, String type, String source);

    public void addIntParam(String name, String value, int nValue);

    public void clearParam(String name);

    /**
     * The flags arrive both as a bit mask and as a boolean array, with two attribute indices.
     */
    public void setFlagParams(long nFlags, int flagsAttr, int flagsAttrElem, boolean[] flagArray);    
}
