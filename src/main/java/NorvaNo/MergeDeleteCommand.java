package NorvaNo;

/**
 *
 * <p>Defines a merge delete command.</p>
 */
public class MergeDeleteCommand extends MergeCommand {

  /**
   * <p>Constructor.
  */
  public MergeDeleteCommand () {
    super(MergeMode.MERGE_DELETE);
  }
}
