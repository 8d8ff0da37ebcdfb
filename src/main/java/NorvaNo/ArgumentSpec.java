/*
 * Describes one command-line style argument: its long and short names, the placeholder name shown
 * for its value, its help text, and flags for required and hidden. It also holds the values
 * collected for it. Parsing code fills those values through addValue and clearValues and reads the
 * settings through the getters. Specs are created only within the package, through the two
 * package-private constructors.
 */
package NorvaNo;

import java.util.Vector;

public class ArgumentSpec 
{
  private String longName = null;
  private String shortName = null; // optional
  private String valueName = "arg";
  private String description = null;
  private boolean required = false; // default false
  private boolean hidden;
  /**
   * A value of 0 or less means no arity, as hasArity shows. The field defaults to -1, and the
   * two-argument constructor sets it to 1.
   */
  private int arity = -1;

  /**
   * Values pile up across addValue calls until clearValues empties them. getValues hands out this
   * same Vector, so callers that change it change the spec's values.
   */
  private Vector<String> values = new Vector<String>();

  ArgumentSpec(String longName, String description) 
	{
	  // Specs built from a long name and a description have no short name and take exactly one
	  // value.
	  this(longName, null, 1, description);
  }
  
  ArgumentSpec(String longName, String shortName, int arity, String description)
	{
    this.longName = longName;
	  this.shortName = shortName;
	  this.arity = arity;
	  this.description = description;
  }

  public void addValue(String value)
	{
	  values.add(value);
  }

  public void clearValues()
	{
    values.clear();
  }

  public boolean isRequired()
	{
    return required;
  }

  public String getDisplayName()
	{
    // Falls back to the short name when no long name is set, and returns null if neither is set.
    return longName == null ? shortName : longName;
  }
  
  public String getValueName()
  {
    return valueName;
  }

  public String getLongName()
	{
    return longName;
  }

  public String getShortName()
	{
    return shortName;
  }

  public Vector<String> getValues()
	{
    return values;
  }

  public String getDescription()
	{
    return description;
  }

	public boolean hasArity() 
	{
		return arity > 0;
	}
  
  public boolean hasValueName() 
  {
    // Starts true because valueName is "arg". It turns false once setValueName passes null or an
    // empty string.
    return valueName != null && valueName.length() > 0;
  }

	public boolean hasShortName() 
	{
		return shortName != null;
	}

  public boolean isHidden() 
  {
    return hidden;
  }

	public void setShortName(String shortName)
  {
    this.shortName = shortName;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public void setArity(int arity)
	{
	  this.arity = arity;
	}

  public void setValueName(String valueName)
  {
    this.valueName = valueName;
  }
}
