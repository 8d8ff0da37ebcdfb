package NorvaNo;

import java.util.function.Predicate;

/**
 * One step of a path that a {@link MatchTracker} matches nodes against: an optional name test,
 * an optional position (among the nodes passing the name test, or among all nodes when there is
 * none) and an optional condition on the node. The tracker calls {@link #hasName()}/
 * {@link #getName()} for the name test, {@link #hasPosition()}/{@link #getPosition()} for the
 * position, {@link #hasCondition()}/{@link #satisfiesCondition(TreeNode)} for the condition.
 */
class PathStep
{
   /**
    * Null means no name test.
    */
   private final String name;
   /**
    * 1-based; 0 or any negative value means no position is asked.
    */
   private final int position;
   private final Predicate<TreeNode> condition;

   /**
    * @param name the name the node must have (a prefix before ':' may differ), or null for any
    * @param position the 1-based position the node must have, or 0 for any
    * @param condition what else the node must satisfy, or null for nothing
    */
   PathStep(String name, int position, Predicate<TreeNode> condition)
   {
      this.name = name;
      this.position = position;
      this.condition = condition;
   }

   /** Whether the node satisfies the step's condition. */
   public boolean satisfiesCondition(TreeNode node)
   {
      // A step without a condition accepts every node.
      return condition == null || condition.test(node);
   }

   /** Whether the step asks for a position. */
   public boolean hasPosition()
   {
      // Negative positions count as none, the same as 0.
      return position > 0;
   }

   /** Whether the step has a condition. */
   public boolean hasCondition()
   {
      return condition != null;
   }

   /** Whether the step has a name test. */
   public boolean hasName()
   {
      return name != null;
   }

   /** The name of the name test. */
   public String getName()
   {
      return name;
   }

   /** The position asked for. */
   public int getPosition()
   {
      return position;
   }
}
