package NorvaNo;

/**
 * Tracks one path-step match: the current node, how many nodes were visited, and how many of them
 * matched the buffered name.
 */
class MatchTracker
{
   private TreeNode startNode;
   private TreeNode currentNode;
   private int visitCount;
   private ByteStream buffer = new ByteStream();
   private int matchCount;
   private int index;

   public MatchTracker()
   {
      super();
      reset();
   }

   public void reset()
   {
      buffer.c();
      visitCount = 0;
      matchCount = 0;
      // An index of -1 means no index has been set.
      index = -1;
      startNode = null;
      currentNode = null;
   }

   public int getIndex()
   {
      return index;
   }

   public TreeNode getStartNode() 
   {
      return startNode;
   }

   public TreeNode getCurrentNode()
   {
      return currentNode;
   }

   public void setIndex(int index)
   {
      this.index = index;
   }

   public void setStartNode(TreeNode startNode)
   {
      this.startNode = startNode;
   }

   public void appendText(String text)
   {
      buffer.b(text);
   }

   public void advance(TreeNode n)
   {
      currentNode = n;
      ++visitCount;

      // matchCount only grows when a name has been appended to the buffer.
      if ((buffer.d() > 0) && matchesName(n, buffer.a()))
      {
         ++matchCount;
      }
   }

   /**
    * With a name test, the position is compared against name matches; without one, against all
    * visits.
    */
   public boolean matches(TreeNode n, PathStep p)
   {
      if (currentNode != n)
      {
         return false;
      }

      if (p.d() && !matchesName(n, p.e()))
      {
         return false;
      }

      if (p.b())
      {
         if (!p.d())
         {
            if (visitCount != p.f())
            {
               return false;
            }
         }
         else if (matchCount != p.f())
         {
            return false;
         }
      }

      if (p.c())
      {
         if (!p.a(n))
         {
            return false;
         }
      }

      return true;
   }

   // True when the node's name equals the pattern or ends with ":" followed by it.
   private boolean matchesName(TreeNode n, String pattern)
   {
      ByteStream bs1 = new ByteStream();

      bs1.b(pattern);

      if (bs1.equals(n.b()))
      {
         return true;
      }

      ByteStream bs2 = new ByteStream();

      bs2.a(n.b());

      ByteStream bs3 = new ByteStream();

      bs3.a(":");
      bs3.a(bs1.a());

      // The strict length check means a name equal to ":pattern" is not matched by the suffix
      // test.
      if (bs3.d() < bs2.d() && bs2.e(bs3.a()))
      {
         return true;
      }

      return false;
   }
}
