package NorvaNo;

/**
 *
 * <p>Defines a merge delete command.</p>
 */
public class MergeDeleteCommand extends MergeClause {

  /**
   * <p>Constructor.
  */
  public MergeDeleteCommand () {
    // A merge clause fixed to MERGE_DELETE mode; it adds nothing else.
    super(MergeMode.MERGE_DELETE);
  }
}
