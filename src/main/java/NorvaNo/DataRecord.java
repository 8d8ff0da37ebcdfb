/*
 * A struct node whose constructor sets type 23 and flags 192 and whose record value is read from
 * field 0.
 */
package NorvaNo;

class DataRecord extends StructNode
{
   // Getters.
   public RecordValue getRecord()
   {
      return RecordValue.fromRaw(getField(0));
   }
   
   // Constructors.
   public DataRecord()
   {
      super();

      setType(lookupType(23L));
      setFlags(192);
   }
}
