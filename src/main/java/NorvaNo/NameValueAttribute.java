/*
 * Holds an attribute record made of a flags integer, a name and a value, decoded lazily. Each
 * getter calls ensureDecoded before reading the fields that readFields fills. writeFields produces
 * the layout that readFields reads back.
 */
package NorvaNo;

class NameValueAttribute extends AttributeRecord {
   private int flags;
   private StringValue nameBuffer;
   private StringValue valueBuffer;

   public NameValueAttribute() {
      this.nameBuffer = new StringValue();
      this.valueBuffer = new StringValue();

      super.init(20, false);
      this.flags = 0;
   }

   public int getFlags() {
      super.ensureDecoded();
      return this.flags;
   }

   public String getName() {
      super.ensureDecoded();
      return this.nameBuffer.asString();
   }

   public String getValue() {
      super.ensureDecoded();
      return this.valueBuffer.asString();
   }

   @Override
   protected void writeFields(StringValue out) throws ZlibFormatException {
      // The strings are encoded into scratch buffers first, so their encoded lengths are known
      // before the length fields are written.
      StringValue name = new StringValue();
      StringValue value = new StringValue();
      super.writeString(name, this.nameBuffer.asString());
      super.writeString(value, this.valueBuffer.asString());
      super.writeInt(out, this.flags, 4);
      super.writeInt(out, name.length(), 2);
      super.writeInt(out, value.length(), 2);
      out.append(name.getBuffer(), 0, name.length());
      out.append(value.getBuffer(), 0, value.length());
   }

   @Override
   protected void readFields() throws ZlibFormatException {
      this.flags = this.readInt(4);
      int size = this.readInt(2);
      int valueSize = this.readInt(2);
      this.nameBuffer.clear();
      this.readBytes(this.nameBuffer, size);
      this.valueBuffer.clear();
      this.readBytes(this.valueBuffer, valueSize);
   }

   @Override
   public String toString() {
      // The base toString is called for its effect on the shared text buffer, which this method
      // then extends and returns.
      super.toString();
      super.text.append("\r\n\t\t\tFlags: ");
      super.text.append(this.getFlags());
      super.text.append("\r\n\t\t\tName: ");
      super.text.append(this.getName());
      super.text.append("\r\n\t\t\tValue: ");
      super.text.append(this.getValue());
      return super.text.asString();
   }
}
