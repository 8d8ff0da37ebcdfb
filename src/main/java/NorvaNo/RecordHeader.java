package NorvaNo;

/**
 * The header of a {@link RecordCodec}: one DER element of any type, whose content is kept as read.
 */
class RecordHeader
{
  public byte[] content = Constants.EMPTY_BYTES;

  /** Reads the next element, keeping its content. */
  public void read(ResponseReader reader)
  {
    // Before any read, content is the empty array rather than null.
    content = reader.readContent();
  }
}
