package rssbus;

/**
 * An operation the script engine can call: it reads its inputs from the context and pushes its
 * results as output items.
 */
public interface RSBOperation {

  /** Describes the operation, its inputs and its outputs as an info block. */
  String info();

  /** Runs the operation against the given context. */
  void exec(RSBContext context) throws RSBException;
}
