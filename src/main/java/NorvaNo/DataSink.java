/*
 * Callback interface, extending BaseListener, through which output is pushed as named entries,
 * file entries, typed text, codes, raw bytes and binary blocks with their flags, lengths and
 * header sizes.
 */
package NorvaNo;

public interface DataSink extends BaseListener {
  public abstract void writeEntry(String name, int type, String value);

  public abstract void writeFileEntry(String pathName, String path,
      boolean isBinary, long size, String lastModified);

  public abstract void writeStart(int alignment);

  public abstract void writeText(int type, String text);

  public abstract void writeNamedText(int type, String name);

  public abstract void writeCode(int type);

  public abstract void writeBinary(int fileArgFlags, long length,
      int headerLength, byte data[]);

  public abstract void writeBytes(String operationMode, byte data[]);
}
