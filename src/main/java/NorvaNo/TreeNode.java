package NorvaNo;

/**
 * Holds a node label, key and value byte streams and an entry count.
 */
class TreeNode extends ItemSlot {
  public NodeLabel label = null;
  public ByteStream keys = new ByteStream();
  public ByteStream values = new ByteStream();
  public int size = 0;

  public TreeNode(int offset, int recordIndex, ByteStream data) {
    super(offset, recordIndex, data);
  }
}
