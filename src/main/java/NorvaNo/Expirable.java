/*
 * Contract for objects that can be expired and report their expiry.
 */
package NorvaNo;

interface Expirable {
  public abstract void expire() throws RuntimeException;

  public abstract long getExpiry();
}
