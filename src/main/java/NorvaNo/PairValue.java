package NorvaNo;

/**
 * Marks a value made of two parts.
 */
public interface PairValue
{
}
