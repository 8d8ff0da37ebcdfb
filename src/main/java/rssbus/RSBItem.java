package rssbus;

import java.util.HashMap;
import java.util.Vector;

/**
 * An item: a set of named attributes, each with one or more string values. Positions of values
 * start at 0. A vector item keeps its attributes in a list (values) with a name-to-position map
 * (key index), so attributes can also be read and written by their position.
 */
public interface RSBItem {

  String getAttr(String name) throws RSBException;

  String getAttr(String name, int index) throws RSBException;

  /**
   * attrIndex is the attribute's position in the values list, as getAttrIndex returns it; index is
   * a value's position within that attribute.
   */
  String getAttr(int attrIndex) throws RSBException;

  String getAttr(int attrIndex, int index) throws RSBException;

  int getAttrCount(String name) throws RSBException;

  int getAttrCount(int attrIndex) throws RSBException;

  int getAttrIndex(String name) throws RSBException;

  String[] listAttrs();

  String[] listAttrs(String name);

  void setAttr(String name, String value) throws RSBException;

  void setAttr(String name, String value, int index) throws RSBException;

  void setAttr(int attrIndex, String value) throws RSBException;

  void appendAttr(String name, String value) throws RSBException;

  void setAttrValues(String name, Vector values) throws RSBException;

  void clearAttrs(String name) throws RSBException;

  void copyFrom(RSBItem item) throws RSBException;

  /**
   * Vector storage keeps the values list and key index that position-based reads and writes rely
   * on.
   */
  void useVectorItem(boolean value);

  boolean isVectorItem();

  /**
   * The key index maps names to positions in getValues, so set both together to keep them in step.
   */
  HashMap getKeyIndex() throws RSBException;

  void setKeyIndex(HashMap keyIndex) throws RSBException;

  Vector getValues() throws RSBException;

  void setValues(Vector values) throws RSBException;
}
