/*
 * Item slot with an added label, key and value strings, and a zero-initialized size.
 */
package NorvaNo;

class TreeNode extends ItemSlot {
  public NodeLabel label = null;
  public StringValue keys = new StringValue();
  public StringValue values = new StringValue();
  public int size = 0;

  public TreeNode(int offset, int recordIndex, StringValue data) {
    super(offset, recordIndex, data);
  }
}
