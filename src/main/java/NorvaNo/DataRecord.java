package NorvaNo;

class DataRecord extends RecordBase
{
   // Getters.
   public RecordValue getRecord()
   {
      // The value comes from the raw field at index 0.
      return RecordValue.fromRaw(c(0));
   }
   
   // Constructors.
   public DataRecord()
   {
      super();

      b(i(23L));
      e(192);
   }
}
