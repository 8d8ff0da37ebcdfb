package rssbus;

/**
 * Reads the items of an operation that runs in the background (see RSBContext.iterate) one at a
 * time, instead of receiving them all through a callback. The operation starts on the first read.
 */
public interface RSBIterator {

  /** Waits until an item is ready or the operation has ended; returns whether an item is ready. */
  boolean hasNext() throws RSBException;

  /**
   * Like hasNext, but waits at most the given milliseconds; -1 waits as hasNext does, 0 only
   * starts the operation.
   */
  boolean hasNext(int waitMillis) throws RSBException;

  /** Takes the next item; an error of the operation is thrown here in its place. */
  RSBItem next() throws RSBException;

  /** Takes the next item and pushes it as an output item of the given context. */
  void push(RSBContext context) throws RSBException;

  /** Whether the operation has ended and every item has been read. */
  boolean isFinished();

  /** Stops the operation if it still runs and drops the items not read. */
  void end() throws RSBException;

  /** What the operation does when the queue is full: 0 drops the item, 1 waits for room. */
  void setOverflowPolicy(int policy) throws RSBException;

  /** How many items may wait in the queue. */
  void setQueueSize(int size) throws RSBException;

  /** Seconds the operation waits for the reader before it fails; 0 waits forever. */
  void setTimeout(int seconds);
}
