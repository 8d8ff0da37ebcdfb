/*
 * MAC built on MacBase with the SHA384 algorithm. The seed is optional and passed as null by
 * default.
 */
package NorvaNo;

public class Sha384Mac extends MacBase
{
  public Sha384Mac() throws AuthException
  {
    this(null);
  }

  public Sha384Mac(byte[] digestSeed) throws AuthException
  {
    super("SHA384", digestSeed);
  }
}
