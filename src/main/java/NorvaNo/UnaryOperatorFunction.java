/*
 * Applies a unary operator, chosen by number, to one operand's value per row, and returns the text
 * #Error! when the operator and value do not fit.
 */
package NorvaNo;

class UnaryOperatorFunction extends FormulaExpression {
    private int operator;
    private FormulaExpression operand;

    public UnaryOperatorFunction(int operator, FormulaExpression operand, int dataType) {
        super(dataType);
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    protected Object evaluate(String[] row) throws ExpressionException {
        Object operandValue = operand.evaluate(row);
        if (isNumeric(operandValue)) {
            double v = toDouble(operandValue);
            switch (operator) {
                case 11:
                    return 0 - v;
                case 12:
                    // Numeric not: 5 gives 0, and 0 gives 1.
                    return (v > 0) ? 0 : 1;
                case 13:
                    // Truncates to int first, so 5.7 becomes 5 and then -6.
                    return ~((int) v);
                default:
            }
        } else if ((operator == 12) && isBooleanType()) {
            if ((operandValue != null) && (StringUtil.equalsIgnoreCase((String) operandValue, "true"))) {
                return false;
            } else if ((operandValue != null) && (StringUtil.equalsIgnoreCase((String) operandValue, "false"))) {
                return true;
            }
        }
        return "#Error!";
    }

    @Override
    public int getDataType() {
        // The type comes from the operand, not from the value passed to the constructor.
        return operand.getDataType();
    }
}
