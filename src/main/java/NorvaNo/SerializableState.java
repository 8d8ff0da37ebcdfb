package NorvaNo;

/**
 * A ProtoMessage extension that holds serializable state.
 * 
@hidden
*/
class SerializableState extends ProtoMessage
{
    /**
     * The member data of this message.
     */
    private byte[] data = null;

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean isFlagSet()
    {
        // Only the lowest flag bit is tested, and setFlag ORs it in, so the other flag bits are
        // kept.
        return (getFlags() & 0x01)==0x01;
    }

    public void setFlag()
    {
        setFlags( getFlags() | 0x01 );
    }

    @Override
    public byte[] toBytes()
    {
        // The data bytes go into the payload as a frame of type 6 before the base class serializes the
        // message.
        ProtoWriter w = new ProtoWriter();
        w.writeBytes( data );
        setType(6);
        setPayload( w.toByteArray() );
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        // The base state is restored first, because the payload it yields is what holds the data
        // bytes.
        super.fromBytes(bytes);
        ProtoWriter r = new ProtoWriter( getPayload() );
        data = r.readBytes(r.remaining());
    }


}
