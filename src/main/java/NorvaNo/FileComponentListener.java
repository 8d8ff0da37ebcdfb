package NorvaNo;

/**
 * Receives the progress of a FileComponentWrapper: the number of bytes moved in each step.
 */
public interface FileComponentListener extends FlowControlListener
{
}
