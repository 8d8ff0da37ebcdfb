/*
 * A rule that always evaluates to YES, does nothing when applied, and returns itself rather than a
 * copy when cloned.
 */
package NorvaNo;

final class AlwaysAllowRule extends BaseRule
{
  public AlwaysAllowRule(String name)
  {
    super(name);
  }

  @Override
  public void apply(RuleContext context, RuleResult result)
  {
  }

  @Override
  public RuleResult evaluate(RuleContext context)
  {
    return RuleResult.YES;
  }

  @Override
  public Object clone() {
    return this;
  }
}
