/*
 * Renders an item's attributes as an HTML table, one row per attribute sorted by name, with names
 * and values escaped.
 */
package NorvaNo;

import rssbus.RSBException;
import rssbus.RSBItem;
import rssbus.RSBItemFormatter;

class TableItemFormatter implements RSBItemFormatter {
	public String formatItem(RSBItem item, String[] flags) throws RSBException {
		String s = "<table>";
		AttributeMap node = ((RsbItemAdapter) item).getNode();
		java.util.Vector<String> attributes = node.listAttrs("*", false);
		String[] attributeIndexA = new String[attributes.size()];
		for (int z = 0; z < attributes.size(); z++) {
			attributeIndexA[z] = (String) attributes.elementAt(z);
		}
		// Plain String order, so upper-case names sort before lower-case ones.
		java.util.Arrays.sort(attributeIndexA);
		
		for (int i = 0; i < attributeIndexA.length; i++) {
			String attValue = "";
			java.util.Vector vals = node.getValues(attributeIndexA[i], false);
			// An attribute with several values gets a nested one-column table. A single value is
			// read through item.getAttr, and a null value is concatenated as the text null.
			if(vals != null && vals.size() > 1){
				attValue += "<table>";
				for(int j = 0; j < vals.size(); j++){
					attValue += "<tr><td>" + FormatterNames.escape((String)vals.elementAt(j)) + "</td></tr>";
				}
				attValue += "</table>";
			} else {
				String value = item.getAttr(attributeIndexA[i]);
				attValue = (value == null) ? value : FormatterNames.escape(value);
			}
			s += "<tr><td>" + FormatterNames.escape(attributeIndexA[i]) + "</td><td>" + attValue + "</td></tr>";
		}
		s += "</table>";
		return s;
	}

	public String info() {
		return "<rsb:info title='[item.*]' descr='Formats the attributes of an item as a HTML table.'/>";
	}
}
