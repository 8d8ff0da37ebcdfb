package NorvaNo;

import java.util.List;

/**
 * Filters values: collects those that match, with an optional {@link ValueCondition} that decides
 * which are kept (see {@link DelegatingValueFilter}).
 */
public interface ValueFilter {
    void setHandler(ValueCondition handler);

    boolean isSupported();

    boolean isEnabled();

    /** The value the filter gives for the input. */
    Value transform(Value input) throws Exception;

    /** Adds the match for the inputs to the list when there is one; tells whether there was. */
    boolean collectMatch(Value input, Value input1, List<Value> list) throws Exception;

    /** Whether the filter handles the case the flag stands for. */
    boolean handles(boolean input);

    /** Adds what the filter collects for the input to the list. */
    void collect(Value input, List<Value> list) throws Exception;
}
