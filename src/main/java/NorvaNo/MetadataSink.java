/*
 * Declares a sink that receives named values in a range of fixed shapes: strings, an int index,
 * byte arrays, boolean flag arrays and parallel string or int arrays. Nothing here fixes call
 * order or ownership of the arrays; callers pick the method matching the shape of what they write,
 * and each implementation decides what a call does. writeStringPair, writeStringPairAlt,
 * writeNamedPair, writeDescribedPair and writeTaggedPair share one signature of two strings, so
 * only the method called tells such writes apart.
 */
package NorvaNo;

public abstract interface MetadataSink
{
  public abstract void writeBooleanArray(String name, int index, boolean[] flags);
  
  public abstract void writeIntAndStringArrays(String name, int index, String value, int[] numbers, String[] firstValues, String[] secondValues, String[] thirdValues);
  
  public abstract void writeIntAndString(String name, int index, String value);
  
  public abstract void writeStringPair(String name, String value);
  
  public abstract void writeStringAndBytes(String name, String value, byte[] data);
  
  public abstract void writeStringPairAlt(String name, String value);
  
  public abstract void writeStringsAndBytes(String name, String value, String extra, byte[] data, boolean[] flags);
  
  public abstract void writeStringsAndBytesAlt(String name, String value, String extra, byte[] data, boolean[] flags);
  
  public abstract void writeStringsWithBytes(String name, String value, String extra, byte[] data);
  
  public abstract void writeNamedPair(String name, String value);
  
  public abstract void writeDescribedPair(String name, String value);
  
  public abstract void writeStringAndBooleans(String name, String value, boolean[] flags);
  
  public abstract void writeTaggedPair(String name, String value);
  
  public abstract void writeIntStringPair(String name, int index, String first, String second);
  
  public abstract void writeFullRecord(String first, String second, String third, String fourth, String fifth, boolean[] firstFlags, boolean[] secondFlags, String[] values, String last);
  
  public abstract void writeIntArraysWithFlags(String name, int index, String value, int[] numbers, boolean[] flags);
  
  public abstract void writeStringAndInt(String name, String value, int number);
}
