package NorvaNo;

/**
 * Access to the object a BaseWrapper wraps, made by the wrapper's createAccessor().
 */
public interface WrapperAccessor
{
}
