package NorvaNo;

/**
 * An expression whose value is a collection of values (see {@link ResultSetExpression}).
 */
public interface CollectionExpression extends Expression {
}
