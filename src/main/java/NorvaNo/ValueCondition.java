package NorvaNo;

/**
 * Decides whether a value is kept (see {@link DelegatingValueFilter}): its verdict on a value is
 * {@link Sentinels#ACCEPTED} when it is, anything else when it is not.
 */
public interface ValueCondition {
    Object evaluate(Value value) throws Exception;
}
