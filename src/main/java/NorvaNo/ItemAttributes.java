/*
 * Adapts an RsbItem to the AttributeMap interface by reading values through the item's getValues
 * and writing single strings through its setValue. Reads go through lookupValue, which picks one
 * value by zero-based index; getIndexedValue and getAttr use one-based indexes on top of it.
 * setAttr and setAttrValues ignore RSBException, while trySetValue reports failure as false.
 */
package NorvaNo;

import java.util.HashMap;
import java.util.Vector;

import rssbus.RSBException;

public class ItemAttributes extends AttributeMap {
	RsbItem item = null;
	/**
	 * The constructor replaces this with the item's name; it is used only in the appendAttr error
	 * message.
	 */
	public String tempName = "_dyntemp";

	public ItemAttributes(RsbItem item) {
		this.item = item;
		tempName = item.getName();
	}

	/**
	 * A negative index means no index was given, which is allowed only while the item holds at
	 * most one value and then reads slot 0; for example, two values with index -1 throw, and index
	 * 5 over two values returns null.
	 */
	private Object lookupValue(String name, int index) throws RSBException {

		Vector v = toVector(item.getValues(name));
	
		if (v == null) {
			return null;
		}

		if (v.size() > 1 && index < 0) {
			throw new RSBException(
					"rsb:item",
					"More than one value is available for the attribute '"
							+ name
							+ "'. Please be explicit by using a name of the form attrname#1.");
		}

		if (index < 0)
			index = 0;

		return (index < v.size() ? v.get(index) : null);
	}

	public String getIndexedValue(String name, boolean caseInsensitive, int index) throws RSBException {

		if (index <= 0) {
			throw new RSBException("rsb:item",
					"Attribute value index cannot be 0. Attribute value index start from 1.");
		}

		// Converts the one-based index to lookupValue's zero-based slot, so index 1 reads slot 0
		// and never hits the several-values error.
		index--;
		Object obj = lookupValue(name, index);
		return (obj == null ? null : obj.toString());
	}

	@Override
	public int getAttrCount(String name, boolean caseInsensitive) {

		// A lookup error makes getValues return null, which counts as 0.
		Vector v = getValues(name, caseInsensitive);

		return (v == null ? 0 : v.size());
	}

	@Override
	public String getAttr(String name, boolean caseInsensitive) {

		// Returns the first value; the checked RSBException is rethrown unchecked because this
		// method declares none.
		try { return getIndexedValue(name, caseInsensitive, 1); } catch (RSBException e) { throw ExceptionHelper.toRuntimeException(e); }

	}

	@Override
	public Vector getValues(String name, boolean caseInsensitive) {

		try {
			return toVector(item.getValues(name));
		} catch (RSBException e) {
			return null;
		}
	}

	@Override
	public void setAttrValues(String name, Vector v) {

		// Only the first element is stored, cast to String; later elements are dropped, and a null
		// or empty vector leaves the item untouched.
		if (v != null && v.size() > 0) {
			try {
				item.setValue(name, (String) v.elementAt(0));
			} catch (RSBException e) {
			}
		}
	}

	@Override
	public void setAttr(String name, String value) {

		try {
			item.setValue(name, value);
		} catch (RSBException e) {
		}
	}

	@Override
	public Vector listAttrs(String pattern, boolean includePesudo) {
		if (pattern == null) {
			pattern = "*";
		}

		String[] attrs = item.getAttributeNames();

		Vector v = new Vector();
		// A null name array yields an empty vector, and includePesudo does not change the result.
		for (int i = 0; attrs != null && i < attrs.length; i++) {
			String attrName = attrs[i];
			if (FormatterNames.matches(attrName, pattern))
				v.add(attrName);
		}

		return v;
	}
	
	
	public void clearValue(String name, String value) {

		return;
	}
	

	public void addValue(String name, String value) {

		return;
	}
	
	
	public boolean trySetValue(String name, String value) {

		try {
			item.setValue(name, value);
			return true;
		} catch (RSBException e) {
			return false;
		}
	}
	
	
	public void setAttribute(String attrName, String value) throws RSBException {

		item.setValue(attrName, value);
	}
	@Override
	public void appendAttr(String name, String value) {
		// Appending always fails with an unchecked exception.
		throw ExceptionHelper.toRuntimeException(new RSBException("rsb:item","appendAttr operation is not supported by " + tempName));
	}
	public String getRawValue(String name) {
		
		return null;
	}
	public void removeAttribute(String attrName) throws RSBException {

		// Removal is done by storing null as the value.
		item.setValue(attrName, null);
	}

	public HashMap getAttributes() {

		return new HashMap();
	}

	/**
	 * Returns the given vector unchanged.
	 * 
	 * @return Vector
	 */
	private static Vector toVector(Vector v) {
		return v;
	}
}
