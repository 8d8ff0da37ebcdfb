package NorvaNo;

/**
 * Holds the text fields, priority and timestamp of an item.
 */
public class ItemInfo
    implements Cloneable
{
  /* ATTRIBUTES */
   private ByteStream name;
   private ByteStream label;
   private ByteStream title;
   private ByteStream summary;
   private ByteStream note;
   private int priority;
   private long timestamp;

   /* Constructor */
   public ItemInfo()
   {
     name              =  new ByteStream();
     label             =  new ByteStream();
     title             =  new ByteStream();
     summary           =  new ByteStream();
     note              =  new ByteStream();
   }

   /**
    * @return A string containing the name of the ItemInfo.
    */
   public String getName()
   {
     return name.getValue();
   }
   /**
    * @return A string containing the label for the ItemInfo.
    */
   public String getLabel()
   {
     return label.getValue();
   }
   /**
    * @return A string containing the title of the ItemInfo.
    */
   public String getTitle()
   {
     return title.getValue();
   }
   /**
    * @return A string containing the summary for the ItemInfo.
    */
   public String getSummary()
   {
     return summary.getValue();
   }
   /**
    * @return A string containing the note for the ItemInfo.
    */
   public String getNote()
   {
     return note.getValue();
   }
   /**
    * @return The priority for the ItemInfo.
    */
   public int getPriority()
   {
     return priority;
   }
   /**
    * @return The timestamp of the ItemInfo.
    */
   public long getTimestamp()
   {
     return timestamp;
   }

   /**
    * Sets the name of the item.
    * @param newName The name to assign to the ItemInfo.
    */
   public void setName(String newName)
   {
     name.setValue(newName);
   }
   /**
    * Sets the label of the item.
    * @param newLabel The label to assign to the ItemInfo.
    */
   public void setLabel(String newLabel)
   {
     label.setValue(newLabel);
   }
   /**
    * Sets the title of the item.
    * @param newTitle The title to assign to the ItemInfo.
    */
   public void setTitle(String newTitle)
   {
     title.setValue(newTitle);
   }
   /**
    * Sets the summary of the item.
    * @param newSummary The summary to assign to the ItemInfo.
    */
   public void setSummary(String newSummary)
   {
     summary.setValue(newSummary);
   }
   /**
    * Sets the note of the item.
    * @param newNote The note to assign to the ItemInfo.
    */
   public void setNote(String newNote)
   {
     note.setValue(newNote);
   }
   /**
    * Sets the priority of the item.
    * @param newPriority The priority to assign to the ItemInfo.
    */
   public void setPriority(int newPriority)
   {
     priority = newPriority;
   }
   /**
    * Sets the timestamp of the item.
    * @param newTimestamp The timestamp to assign to the ItemInfo.
    */
   public void setTimestamp(long newTimestamp)
   {
     timestamp = newTimestamp;
   }

  /**
   * Overridden clone method.
   * @return An object cloned from this object.
   * @exception CloneNotSupportedException
   */
  public Object clone()
      throws CloneNotSupportedException
  {
    return super.clone();
  }
}
