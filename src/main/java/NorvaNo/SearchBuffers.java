package NorvaNo;

/* ================= SearchBuffers ================= */
class SearchBuffers
{
  /* Attributes */
  public SlotIndex index;
  public Node[] leftNodes;
  public Node[] rightNodes;
  public Node[] extraNodes;
  public byte[] scratch;
  public int count;
  
  /* Operations */
  public SearchBuffers(int size)
  {
    // Create the slot index
    index = new SlotIndex(size);
    // Create two sets of listable nodes of appropriate size
    leftNodes = new Node[size];
    rightNodes = new Node[size];
    // Initialize the listable nodes
    for (int i = 0; i < size; i++)
    {
      leftNodes[i] = new Node();
      rightNodes[i] = new Node();
    }
    // Allocate bonus storage for nodes
    extraNodes = new Node[4 * size];
    for (int i = 0; i < 4 * size; i++)
      extraNodes[i] = new Node();
    // Scratch bytes
    scratch = new byte[4 * size];
    // There is no count yet
    count = 0;
  }
}
