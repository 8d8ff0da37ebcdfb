/*
 * Declares the callbacks a data sink must provide, extending BaseStatusSink with operations that
 * name entries by path, scope or resource name and carry status, ownership, permissions, byte
 * content, records, details, flags and entry moves. Every method returns void and none declares
 * checked exceptions, so callers get no result back and an implementation can signal failure only
 * through unchecked exceptions.
 */
package NorvaNo;

abstract public interface DataSinkWriter extends BaseStatusSink
{
  public abstract void setStatus( int phase, String msg );

  public abstract void setOwner( String path, int type, String resourceName );

  public abstract void setTitle( int type, String title );

  /**
   * setPermissions and removeEntry take the same parameter list: path, type, configuration,
   * resource name and giids.
   */
  public abstract void setPermissions( String path, int type, String configuration, String resourceName, String giids );

  public abstract void setContent( String resourceName, byte[] data );

  public abstract void appendContent( String name, byte[] data );

  public abstract void setRecord( String path, String toPath, String childName, boolean properties, long size, String relativePath, boolean enabled );

  public abstract void removeEntry( String path, int type, String configuration, String resourceName, String giids );

  public abstract void setEntries( String name, int configuration, String resourceName, String giids, String mode, String[] attributes );

  /**
   * writeBlock is the only method taking a long length together with two arrays, one of bytes and
   * one of booleans; nothing here ties their lengths to each other.
   */
  public abstract void writeBlock( String resourceName, int value, String type, String configuration, String size, long length, int paramType, byte[] resourcePath, boolean[] name );

  public abstract void setCount( String name, int length, String path, int params );

  public abstract void setDetail( String name, int value, String parts, String path, String count, String group );

  public abstract void updateDetail( String path, int count, String code, String name, String description, String parts );

  public abstract void insertDetail( String name, int count, String configuration, String size, String value, String group );

  public abstract void clearDetail( String name, int length, String value, String resourceName, String size );

  public abstract void renameEntry( String scope, int length, String oldName, String newName, String filterValue );

  public abstract void setFlag( String scope, int length, String resourceName, String filterValue );

  public abstract void clearFlag( String path, int fromIndex, String excessiveRecord, String resourceName );

  public abstract void moveEntry( String scope, int length, String resourceName, String filterValue, String condition );

  public abstract void replaceEntry( String scope, int length, String resourceName, String type, String originalValue, String condition );

  public abstract void copyEntry( String src, int destination, String path, String filterValue, String condition );
}
