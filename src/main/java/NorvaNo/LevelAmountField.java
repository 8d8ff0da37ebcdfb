package NorvaNo;

/**
 * A five-byte field whose level and amount are each read and written as one byte.
 */
class LevelAmountField extends BinaryField
{
    private int level;
    private int amount;

    public LevelAmountField()
    {
        setLength(5, false);
        level = 0;
        amount = 0;
    }

    /**
     * Getters parse lazily, so values reflect the underlying bytes on first access.
     */
    public int getLevel()
    {
        ensureParsed();
        return level;
    }

    public int getAmount()
    {
        ensureParsed();
        return amount;
    }

    @Override
    protected void write(ByteStream hs) throws ZlibFormatException
    {
        writeInt(hs, this.level, 1);
        writeInt(hs, this.amount, 1);
    }

    @Override
    protected void parse() throws ZlibFormatException
    {
        this.level = readInt(1);
        this.amount = readInt(1);
    }

    @Override
    public String toString()
    {
        super.toString();
        output.append("\r\n\t\t\tLevel: ");
        output.append(getLevel());
        output.append("\r\n\t\t\tAmount: ");
        output.append(getAmount());

        return output.getText();
    }
}
