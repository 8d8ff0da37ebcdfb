package rssbus;

/**
 * What an operation sees of the script engine while it runs: its input item, the output item it
 * fills and pushes, the meta item, named objects and services of the session, and calls of other
 * operations.
 */
public interface RSBContext {

  /** Returns the first value of the named input attribute, or null when it is not set. */
  String getInput(String name) throws RSBException;

  /** Returns the value at the given position (from 0) of the named input attribute. */
  String getInput(String name, int index) throws RSBException;

  /** Returns how many values the named input attribute has. */
  int getInputCount(String name) throws RSBException;

  /** Sets an attribute of the output item. */
  void setOutput(String name, String value) throws RSBException;

  /** Pushes the output item to the caller, then clears it for the next one. */
  void pushItem() throws RSBException;

  /** Sets the title and description of the output item, then pushes it. */
  void pushItem(String title, String description) throws RSBException;

  /**
   * The item whose attributes getInput and getInputCount read. Call by name with a string passes
   * these same inputs on to the called operation or script.
   */
  RSBItem getInputItem();

  /**
   * The item that setOutput writes and pushItem sends to the caller. Because pushItem clears it
   * after every push, values set for one item do not carry over into the next one, so every
   * attribute an item needs has to be set again before its own push. An item meant to outlive the
   * push can be copied first into an item from createItem.
   */
  RSBItem getOutputItem();

  /**
   * The meta item, a separate item from both the input item and the output item.
   */
  RSBItem getMetaItem();

  /** Creates a new, empty, writable item. */
  RSBItem createItem();

  /** Returns the named object of the session (for example "connection" or "query"). */
  Object getObject(String name) throws RSBException;

  /** Stores a named object in the session. */
  void setObject(String name, Object value) throws RSBException;

  /** Returns the named service (for example "file.service"), or null. */
  Object getService(String name);

  /** Turns a script path into a path of the file system. */
  String mapPath(String path) throws RSBException;

  /**
   * Calls an operation, or runs a script file (a name ending .rsd or .rsb), by name with the
   * inputs of this context; the items it pushes are pushed in this context.
   */
  void call(String operation) throws RSBException;

  /** Calls an operation with no input; the items it pushes are pushed in this context. */
  void call(RSBOperation op) throws RSBException;

  /** Calls an operation with the given input; the items it pushes are pushed in this context. */
  void call(RSBOperation op, RSBItem input) throws RSBException;

  /** Calls an operation with the given input and hands each item it pushes to the callback. */
  void call(RSBOperation op, RSBItem input, RSBCallback callback) throws RSBException;

  /** Calls an operation by name with the given input and hands each item to the callback. */
  void call(String operation, RSBItem input, RSBCallback callback) throws RSBException;

  /**
   * Calls an operation with the given input, hands each item to the callback, and lets the
   * operation write its outputs into the given writable item.
   */
  void call(RSBOperation op, RSBItem input, RSBCallback callback, RSBItem output)
      throws RSBException;

  /**
   * Calls an operation by name like the call above, with a second writable item for the values
   * the operation's queries fill in.
   */
  void call(String operation, RSBItem input, RSBCallback callback, RSBItem output, RSBItem queries)
      throws RSBException;

  /** Calls an operation and returns all the items it pushes. */
  RSBItem[] getFeed(RSBOperation op, RSBItem input) throws RSBException;

  /** Calls an operation and returns all the items it pushes; output may be null. */
  RSBItem[] getFeed(RSBOperation op, RSBItem input, RSBItem output) throws RSBException;

  /** Calls an operation by name and returns all the items it pushes; output may be null. */
  RSBItem[] getFeed(String operation, RSBItem input, RSBItem output) throws RSBException;

  /** Starts an operation in the background and returns an iterator over the items it pushes. */
  RSBIterator iterate(RSBOperation op, RSBItem input) throws RSBException;

  /** Starts an operation, given by name, in the background and returns an iterator. */
  RSBIterator iterate(String operation, RSBItem input) throws RSBException;
}
