package NorvaNo;

import java.sql.Types;

/**
 * A formula evaluated over a row of text values (a String[] row, one entry per column), as a
 * spreadsheet cell formula is: {@link #evaluate(String[])} gives the value of the formula for the
 * row. The formula's data type is a java.sql.Types code.
 */
abstract class FormulaExpression {
    private final int dataType;

    protected FormulaExpression(int dataType) {
        this.dataType = dataType;
    }

    /** The value of the formula for the row. */
    protected abstract Object evaluate(String[] row) throws ExpressionException;

    /** The java.sql.Types type of the formula's value. */
    public int getDataType() {
        return dataType;
    }

    /** True when the formula gives a boolean. */
    protected boolean isBooleanType() {
        // BIT counts as a boolean type as well as BOOLEAN.
        return dataType == Types.BOOLEAN || dataType == Types.BIT;
    }

    /** True for a number, or a text that reads as one. */
    protected boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        try {
            // Surrounding blanks are trimmed, so " 12 " is numeric. Double.parseDouble also
            // accepts forms such as "1e3" and "NaN".
            Double.parseDouble(((String) value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The value as a double (see {@link #isNumeric(Object)}). */
    protected double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Text that does not read as a number throws NumberFormatException, so check with
        // isNumeric first.
        return Double.parseDouble(String.valueOf(value).trim());
    }
}
