package NorvaNo;

/**
 * Holds primary, secondary and tag strings in ByteStream holders, along with a flag and a
 * timestamp.
 */
public class TaggedRecord implements Cloneable{
 private ByteStream primary;
  private ByteStream secondary;
  private long timestamp;
  private boolean flag;
  private ByteStream tag;

  public TaggedRecord() {
    this.primary = new ByteStream();
    this.secondary = new ByteStream();
    this.tag = new ByteStream();
    this.flag = false;
    this.timestamp = 0L;
  }

  public TaggedRecord(
      String primary,
      String secondary,
      boolean flag,
      long timestamp,
      String tag) {

    this.primary = new ByteStream();
    this.secondary = new ByteStream();
    this.tag = new ByteStream();

    this.primary.setValue(primary);
    this.secondary.setValue(secondary);
    this.tag.setValue(tag);
    this.flag = flag;
    this.timestamp = timestamp;
  }

  public String getTag() {
    return this.tag.getValue();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Shallow clone: the copy shares the same ByteStream objects, so changing one record's streams
    // also changes the clone's.
    return super.clone();
  }
}
