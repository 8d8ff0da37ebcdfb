package NorvaNo;

/**
 * the type of the constraint
 * 
 */

public enum ConstraintType {

   /**
    * Kinds of table constraint.
    */
   UNIQUE, PRIMARY_KEY, FOREIGN_KEY, CHECK;
}
