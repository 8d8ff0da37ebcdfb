package NorvaNo;

/**
 * The base class of {@link DefaultWriter}. It has no members: nothing in the driver creates
 * either class or calls a member on them, so no behaviour is known for them beyond the type.
 */
public class WriterBase
{
}
