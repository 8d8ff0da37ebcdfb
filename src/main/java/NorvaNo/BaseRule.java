package NorvaNo;

/**
 * A named decision rule: {@link #evaluate} decides it for a context, and {@link #apply} carries
 * out what the rule does once it is decided.
 */
public abstract class BaseRule implements Cloneable {
    private final String name;

    protected BaseRule(String name) {
        this.name = name;
    }

    /** Carries out the rule for the context, once decided. */
    public abstract void apply(RuleContext context, RuleResult result);

    /** Decides the rule for the context. */
    public abstract RuleResult evaluate(RuleContext context);
}
