package NorvaNo;

import java.util.List;
import java.util.Objects;

/**
 * Adapts an ExpressionEvaluator into a ValueFilter: evaluation and scope go to the delegate, while
 * an optional handler decides which results are kept.
 */
class DelegatingValueFilter
  implements ValueFilter
{
  private ExpressionEvaluator delegate;
  private ValueCondition handler;
  /**
   * Result of the latest collectMatch call only; each call overwrites it.
   */
  private boolean matched;
  
  public DelegatingValueFilter(ExpressionEvaluator delegate)
  {
    this.delegate = delegate;
  }
  
  protected Value evaluate(Value input1, Value input2)
    throws Exception
  {
    return this.delegate.evaluate(input1, input2);
  }
  
  protected EvalScope getScope()
  {
    return this.delegate.getScope();
  }
  
  protected boolean isMatched()
  {
    return this.matched;
  }
  
  // Passes the candidate through when there is no handler or the handler accepts it.
  protected Value filter(Value input1, Value input2, Value input3)
    throws Exception
  {
    boolean output = false;
    // Requires the handler to return ACCEPTED exactly; any other result, including null, rejects
    // the candidate. A null result from evaluate is treated as a rejection.
    if ((this.handler == null) || (Objects.equals(this.handler.evaluate(input3), Sentinels.ACCEPTED))) {
      output = true;
    }
    return output ? input3 : null;
  }
  
  @Override
  public void setHandler(ValueCondition handler)
  {
    this.handler = handler;
  }
  
  @Override
  public boolean isSupported()
  {
    return true;
  }
  
  @Override
  public boolean isEnabled()
  {
    return true;
  }
  
  @Override
  public Value transform(Value input)
    throws Exception
  {
    Value output = this.delegate.currentValue();
    
    return output;
  }
  
  @Override
  public boolean collectMatch(Value input, Value input1, List<Value> list)
    throws Exception
  {
    Value entry = evaluate(input, input1);
    entry = filter(input, input1, entry);
    
    this.matched = (entry != null);
    if (this.matched) {
      list.add(entry);
    }
    return this.matched;
  }
  
  @Override
  public boolean handles(boolean input)
  {
    // Always false whatever the argument.
    return false;
  }
  
  @Override
  public void collect(Value input, List<Value> list)
    throws Exception
  {
  }
}
