package NorvaNo;

/**
 * Holds primary, secondary and tag strings in StringValue holders, along with a flag and a
 * timestamp.
 */
public class TaggedRecord implements Cloneable{
 private StringValue primary;
  private StringValue secondary;
  private long timestamp;
  private boolean flag;
  private StringValue tag;

  public TaggedRecord() {
    this.primary = new StringValue();
    this.secondary = new StringValue();
    this.tag = new StringValue();
    this.flag = false;
    this.timestamp = 0L;
  }

  public TaggedRecord(
      String primary,
      String secondary,
      boolean flag,
      long timestamp,
      String tag) {

    this.primary = new StringValue();
    this.secondary = new StringValue();
    this.tag = new StringValue();

    this.primary.setText(primary);
    this.secondary.setText(secondary);
    this.tag.setText(tag);
    this.flag = flag;
    this.timestamp = timestamp;
  }

  public String getTag() {
    return this.tag.asString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow clone: the copy shares the same StringValue objects, so changing one record's streams
    // also changes the clone's.
    return super.clone();
  }
}
