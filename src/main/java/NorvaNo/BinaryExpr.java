package NorvaNo;

/**
 * An arithmetic or string operator between two expressions: + - * / % and || (concatenation).
 */
public class BinaryExpr extends AbstractQueryNode {
    private AbstractQueryNode left;
    private String operator;
    private AbstractQueryNode right;

    public BinaryExpr(AbstractQueryNode left, String operator, AbstractQueryNode right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public AbstractQueryNode getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public AbstractQueryNode getRight() {
        return right;
    }

    @Override
    public boolean isValid() {
        return Filter.matches(left, true) && Filter.matches(right, true);
    }

    /**
     * @throws RuntimeException for a division by zero or operands that are not numbers.
     */
    @Override
    public TypedValue getDataType() {
        Object a = ValueMath.toJava(Filter.evaluate(left, true));
        Object b = ValueMath.toJava(Filter.evaluate(right, true));
        Object r;
        switch (operator) {
            case "+":
                r = ValueMath.add(a, b);
                break;
            case "-":
                r = ValueMath.subtract(a, b);
                break;
            case "*":
                r = ValueMath.multiply(a, b);
                break;
            case "/":
                r = ValueMath.divide(a, b);
                break;
            case "%":
                r = ValueMath.modulo(a, b);
                break;
            case "||":
                r = a == null || b == null ? null : ValueMath.toText(a) + ValueMath.toText(b);
                break;
            default:
                throw ExceptionHelper.toRuntimeException(ExceptionHelper.create(ErrorCategory.SQL,
                        "The operator [{0}] is not supported.", operator));
        }
        return ValueMath.toTyped(r);
    }

    @Override
    public Object clone() {
        BinaryExpr copy = new BinaryExpr(null, operator, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(AbstractQueryNode other) {
        BinaryExpr o = (BinaryExpr) other;
        operator = o.operator;
        left = o.left == null ? null : (AbstractQueryNode) o.left.clone();
        right = o.right == null ? null : (AbstractQueryNode) o.right.clone();
    }
}
