/*
 * Typed view over a StructNode. Slot 0 holds the name as text, slot 1 the description, and slot 2
 * a parameter table. isEnabled and isRequired report whether slots 1 and 2 are present. fromRaw
 * copies a non-empty raw node into a new block and returns null for null or empty input.
 */
package NorvaNo;

import java.util.Hashtable;

class ParamBlock extends StructNode {
  public ParamBlock() {
    setType(lookupType(29L));
    setFlags(192);
  }
  
  public ParamBlock(String name, String description) {    
    this();
    setName(name);
    setDescription(description);
  }
  
  public String getName() {
    return getText(getField(0), null);
  }
  
  public String getDescription() {
    return getString(getField(1), "");
  }
  
  public Hashtable getParams() {
    return getTable(getField(2));
  }
  
  public boolean isEnabled() {
    return hasField(1);
  }
  
  public boolean isRequired() {
    return hasField(2);
  }
  
  public void setName(String name) {
    setField(encodeText(name), 0);
  }
  
  public void setDescription(String description) {
    setField(encodeString(description), 1);
  }
  
  public static ParamBlock fromRaw(StructNode raw) {
    if (raw == null || raw.isEmpty()) {
      return null;
    }
    ParamBlock block = new ParamBlock();
    block.copyFrom(raw);
    return block;
  }
}
