package NorvaNo;

/**
 * State that holds something open between the runs of an operation (an iterator kept in the
 * StateStore, for example) and releases it in dispose.
 */
public interface Disposable
{
  /** Releases what the state holds open. */
  void dispose() throws Exception;
}
