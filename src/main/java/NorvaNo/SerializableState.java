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
    public byte[] serializeState()
    {
        // The data bytes go into the payload under field id 6 before the base class serializes the
        // message.
        ProtoBuffer w = new ProtoBuffer();
        w.writeBytes( data );
        setFieldId(6);
        setPayload( w.toByteArray() );
        return super.serializeState();
    }

    @Override
    public void restoreState(byte[] bytes)
    {
        // The base state is restored first, because the payload it yields is what holds the data
        // bytes.
        super.restoreState(bytes);
        ProtoBuffer r = new ProtoBuffer( getPayload() );
        data = r.readBytes();
    }


}
