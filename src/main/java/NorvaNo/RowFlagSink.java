package NorvaNo;

/**
 * Row visitor that also receives an array of flags.
 */
public interface RowFlagSink extends RowVisitor {

  /**
   * i and j are passed through uninterpreted here.
   */
  public void visitFlags(int i, int j, boolean flags[]);

}
