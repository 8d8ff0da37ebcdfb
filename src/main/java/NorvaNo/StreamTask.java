package NorvaNo;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a coding pipeline: a coder, named by its method id (0x040108, for example, is
 * Deflate), that reads its numbered input streams and writes its numbered output buffers when
 * executed.
 */
abstract class StreamTask
{
    private final long methodId;
    /**
     * Inputs and outputs are numbered from 0 in the order they are added.
     */
    private final ItemList inputs = new ItemList();
    private final List<SeekableOutput> outputs = new ArrayList<SeekableOutput>();

    protected StreamTask(long methodId)
    {
        this.methodId = methodId;
    }

    public long getMethodId()
    {
        return methodId;
    }

    public void addInput(StreamSource input)
    {
        inputs.add(input);
    }

    public void addOutput(SeekableOutput output)
    {
        outputs.add(output);
    }

    public StreamSource getInput(int index)
    {
        return inputs.getItem(index);
    }

    public SeekableOutput getOutput(int index)
    {
        // An index past the added outputs throws IndexOutOfBoundsException.
        return outputs.get(index);
    }

    /** Runs the coder over the inputs into the outputs. */
    public abstract void execute() throws ZlibFormatException;
}
