package NorvaNo;

/**
 * Rewrites the parts of a condition that it matches, for {@link ConditionTransformer}.
 */
interface ConditionRewriter {
    /** True when the part of the condition is one to rewrite; context is the condition around it. */
    boolean matches(Condition condition, Condition context);

    /** The part rewritten (or the part itself when it needs no change). */
    Condition rewrite(Condition condition, Condition context);
}
