/*
 * HTTP/3 DATA frame with type code 0. Its payload is returned directly and set through the base
 * class's setData, and toString shows the payload length and hex bytes.
 */
package NorvaNo;

class Http3DataFrame extends Http3Frame
{
	public Http3DataFrame()
	{
		type = 0L;
	}
	
	public byte[] getPayload() 
	{
		return payload;
	}
	public void setPayload(byte[] value) 
	{
		this.setData(value);
	}
	
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[Http3.Data]");
        // Reads payload.length, so toString needs a payload to have been set.
        builder.append(" Length(").append(payload.length).append("), ");
        builder.append("Payload(").append( ByteUtils.toHex(payload) ).append(")");
        return builder.toString();
    }
}
