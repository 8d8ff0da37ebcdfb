/*
 * Tracks a tree walk to test path steps against it. advance records the current node, counts every
 * visit, and separately counts visits whose name matches the text built with appendText. matches
 * accepts a node only if it is the current one and meets the step's name, position and condition.
 * A named step's position is checked against the name-match count and an unnamed step's against
 * the visit count. reset clears both counts and the text, nulls both nodes and sets index to -1.
 */
package NorvaNo;

class MatchTracker
{
   private TreeNode startNode;
   private TreeNode currentNode;
   private int visitCount;
   private StringValue buffer = new StringValue();
   private int matchCount;
   private int index;

   public MatchTracker()
   {
      super();
      reset();
   }

   public void reset()
   {
      buffer.clear();
      visitCount = 0;
      matchCount = 0;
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
      buffer.append(text);
   }

   public void advance(TreeNode n)
   {
      currentNode = n;
      ++visitCount;

      // Names are counted only when text has been appended. With an empty buffer, matchCount stays
      // 0.
      if ((buffer.length() > 0) && matchesName(n, buffer.asString()))
      {
         ++matchCount;
      }
   }

   public boolean matches(TreeNode n, PathStep p)
   {
      if (currentNode != n)
      {
         return false;
      }

      if (p.hasName() && !matchesName(n, p.getName()))
      {
         return false;
      }

      if (p.hasPosition())
      {
         if (!p.hasName())
         {
            // Example: after three advance calls, an unnamed step with position 3 matches only
            // when the third node is the current one.
            if (visitCount != p.getPosition())
            {
               return false;
            }
         }
         else if (matchCount != p.getPosition())
         {
            return false;
         }
      }

      if (p.hasCondition())
      {
         if (!p.satisfiesCondition(n))
         {
            return false;
         }
      }

      return true;
   }

   // True when the node's name equals the pattern or ends with ":" followed by it.
   private boolean matchesName(TreeNode n, String pattern)
   {
      StringValue patternText = new StringValue();

      patternText.append(pattern);

      if (patternText.asString().equals(n.keys.asString()))
      {
         return true;
      }

      StringValue name = new StringValue();

      name.append(n.keys.asString());

      StringValue suffix = new StringValue();

      suffix.append(":");
      suffix.append(patternText.asString());

      // The length check needs at least one character before the colon. For the pattern "item",
      // "x:item" matches but ":item" does not.
      if (suffix.length() < name.length() && name.asString().endsWith(suffix.asString()))
      {
         return true;
      }

      return false;
   }
}
