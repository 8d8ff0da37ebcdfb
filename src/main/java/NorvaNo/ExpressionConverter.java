package NorvaNo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Converts an expression's value to the usual Java form of a java.sql.Types type, so that equal
 * values given in different forms (1, 1L, "1", 1.0 for an integer column) become equal.
 */
public final class ExpressionConverter {
    private ExpressionConverter() {
    }

    /**
     * The value of the expression in the form of the type: integers as Long, floating numbers as
     * Double, exact numbers as BigDecimal with the scale, text as String; other types unchanged.
     * A value that cannot be converted fails.
     */
    public static Expression convert(Expression expr, int type, int scale, RowCursor cursor) throws Exception {
        Object v = expr == null ? null : expr.getValue();
        // A missing expression or a null value gives the shared empty expression, whatever the
        // type.
        if (v == null) {
            return ExpressionConstants.EMPTY;
        }
        Object converted;
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // A Number keeps only its integer part (1.9 becomes 1); text is trimmed and must
                // be a whole number, so "1.0" fails.
                converted = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                converted = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
                // A negative scale counts as 0; HALF_UP rounds "2.345" at scale 2 to 2.35.
                converted = d.setScale(Math.max(0, scale), RoundingMode.HALF_UP);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                converted = v.toString();
                break;
            default:
                // Dates, binary and other types pass through unchanged.
                converted = v;
        }
        return new ValueExpression(converted, false);
    }
}
