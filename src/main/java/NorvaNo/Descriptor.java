package NorvaNo;

/**
 * Holds a label and a description.
 * 
 */
public class Descriptor extends BaseValue
{
   private String   label = "";
   private String   description = "";

   /**
    * gets the value of the label
    * 
    */
   public String getLabel()
   {
      return label;
   }

   /**
    * gets the value of the description
    * 
    */
   public String getDescription()
   {
      return description;
   }

}
