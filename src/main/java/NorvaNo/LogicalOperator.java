package NorvaNo;

/**
 * The operators that join two conditions.
 */
public enum LogicalOperator {
    And,
    Or;

    @Override
    public String toString() {
        // Gives the SQL keyword; valueOf still needs the constant names "And" and "Or".
        return this == And ? "AND" : "OR";
    }
}
