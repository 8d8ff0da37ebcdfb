package NorvaNo;

/**
 * What a {@link BaseRule} is decided for. The tree reads nothing from it, so the interface has no
 * members.
 */
public interface RuleContext {
}
