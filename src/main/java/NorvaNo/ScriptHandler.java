package NorvaNo;

import rssbus.RSBException;

/**
 * A directive that guards the elements it holds (restrict): it checks access when it runs, and is
 * told of each child element when the script is read, so that it can take an else branch.
 */
public interface ScriptHandler extends Directive
{
  /** Checks access, running the guarded elements when it is granted. */
  @Override
  void authorize(ContextBuilder context) throws RSBException;

  /** Takes note of a child element once its directive is made. */
  void attachHandler(ConditionNode statement) throws ConditionException;

  /** Running the element means checking access. */
  @Override
  default void execute(ContextBuilder context) throws RSBException
  {
    // Checking and running are one step: authorize itself runs the guarded elements when access is
    // granted.
    authorize(context);
  }
}
