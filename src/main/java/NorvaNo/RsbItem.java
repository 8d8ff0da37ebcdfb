package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

/**
 * A named item whose attributes come from an object of the engine (the connection, the query)
 * rather than from a script. BaseExpression.addVariables makes them visible to scripts under
 * their names.
 */
public interface RsbItem
{
  /** The item name scripts use, for example "_connection". */
  String getName();

  /** The names of the attributes the item has. */
  String[] getAttributeNames();

  /** The values of the attribute, or null when the item has no such attribute. */
  Vector getValues(String name) throws RSBException;

  /** Sets the attribute; an item that cannot take the value throws. */
  void setValue(String name, String value) throws RSBException;
}
