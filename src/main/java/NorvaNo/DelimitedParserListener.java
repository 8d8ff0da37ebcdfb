package NorvaNo;

/**
 * Receives what a {@link DelimitedParser} reads: each value of a row in order, then the end of
 * the row.
 */
public interface DelimitedParserListener
{
    /** One value of the current row, with quotes removed and doubled quotes made single. */
    void addValue(String value);

    /** The current row is complete. */
    void endRow();
}
