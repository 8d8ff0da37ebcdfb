package NorvaNo;

/**
 * Holds the text fields, priority and timestamp of an item.
 */
public class ItemInfo
    implements Cloneable
{
  /* ATTRIBUTES */
   private StringValue name;
   private StringValue label;
   private StringValue title;
   private StringValue summary;
   private StringValue note;
   private int priority;
   private long timestamp;

   /* Constructor */
   public ItemInfo()
   {
     name              =  new StringValue();
     label             =  new StringValue();
     title             =  new StringValue();
     summary           =  new StringValue();
     note              =  new StringValue();
   }

   /**
    * @return A string containing the name of the ItemInfo.
    */
   public String getName()
   {
     return name.asString();
   }
   /**
    * @return A string containing the label for the ItemInfo.
    */
   public String getLabel()
   {
     return label.asString();
   }
   /**
    * @return A string containing the title of the ItemInfo.
    */
   public String getTitle()
   {
     return title.asString();
   }
   /**
    * @return A string containing the summary for the ItemInfo.
    */
   public String getSummary()
   {
     return summary.asString();
   }
   /**
    * @return A string containing the note for the ItemInfo.
    */
   public String getNote()
   {
     return note.asString();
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
     name.setText(newName);
   }
   /**
    * Sets the label of the item.
    * @param newLabel The label to assign to the ItemInfo.
    */
   public void setLabel(String newLabel)
   {
     label.setText(newLabel);
   }
   /**
    * Sets the title of the item.
    * @param newTitle The title to assign to the ItemInfo.
    */
   public void setTitle(String newTitle)
   {
     title.setText(newTitle);
   }
   /**
    * Sets the summary of the item.
    * @param newSummary The summary to assign to the ItemInfo.
    */
   public void setSummary(String newSummary)
   {
     summary.setText(newSummary);
   }
   /**
    * Sets the note of the item.
    * @param newNote The note to assign to the ItemInfo.
    */
   public void setNote(String newNote)
   {
     note.setText(newNote);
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
    ItemInfo copy = (ItemInfo) super.clone();
    copy.name = copyOf(name);
    copy.label = copyOf(label);
    copy.title = copyOf(title);
    copy.summary = copyOf(summary);
    copy.note = copyOf(note);
    return copy;
  }

  private static StringValue copyOf(StringValue value)
  {
    StringValue copy = new StringValue();
    copy.setText(value.asString());
    return copy;
  }
}
