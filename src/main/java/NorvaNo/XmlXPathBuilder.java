/*
 * Builds an XML tree from a series of XPath-like paths, creating missing elements and storing
 * values or attributes, then serializes it with toString. Each addPath call walks the path's
 * segments with current as a cursor, starting among the top-level elements in nodes and descending
 * into children. A segment is a name, an optional zero-based [n] index among same-named siblings
 * and an optional @attr. Skipped earlier siblings are padded with empty elements, and row mode
 * adds extra handling for elements named Row.
 */
package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

public class XmlXPathBuilder {
    private boolean declareXml = true;
    /**
     * Row mode changes how addPath matches and creates elements where Row children are involved;
     * it is off by default.
     */
    private boolean rowMode = false;

    /**
     * Holds the top-level elements in insertion order, which is also the order toString writes
     * them.
     */
    private Vector nodes;
    /**
     * Cursor for a single addPath call; it is null between calls.
     */
    private XmlElement current;

    // Optimization: Reuse a StringBuilder instance:
    StringBuilder buffer = new StringBuilder();


    public XmlXPathBuilder() {
        nodes = new Vector();
    }

    public void addPath(String xpath) throws RSBException {
        addPath(xpath, "");
    }

    public void addPath(String xpath, String value) throws RSBException {
        addPath(xpath, value, true);
    }

    public void addPath(String xpath, String value, boolean selfClosing) throws RSBException {
        try {
            String[] parts = StringUtil.split(xpath,false, '/');

            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];

                // Empty segments are skipped, so a leading or doubled slash adds no element.
                if (part.equals(""))
                    continue;

                // From a segment like item[1]@id this yields name item, index 1 and attribute id;
                // without brackets the index stays 0, so the first match is used.
                String name = getElementName(part);
                int idx = 0;

                if (part.indexOf('[') > -1)
                    idx = parsePredicateIndex(part);

                String attrName = getAttributeName(part);

                if (current == null) { // Start from the top-level nodes.
                    int matchCount = 0;
                    for (int j = 0; j < nodes.size(); j++) {
                        XmlElement elem = (XmlElement) nodes.get(j);
                        // In row mode, any top-level element whose first child is a Row becomes
                        // the cursor, whatever its name.
                        if (rowMode && elem.getChildren().size() > 0 && elem.getChild(0).getName().equals("Row")) {
                            current = elem;
                            break;
                        }
                        if (elem.getName().equals(name)) {
                            if (idx == matchCount) { // then this matches our path
                                current = elem;
                                break;
                            }
                            matchCount++; // if we match and do not have our index
                            // continue the search.
                        }
                    }
                    // Pads with empty same-named elements so the new one lands at position idx;
                    // for example, a[2] with no matches adds two empty a elements and the new one
                    // becomes third. Row mode skips this padding.
                    while (!rowMode && matchCount < idx) {  
                        nodes.add(new XmlElement(name, "", "", null, selfClosing));
                        matchCount++;
                    }
                    // With no match, the new element becomes the cursor; a matched element instead
                    // gets the attribute, if one is named.
                    if (current == null) { 
                        current = new XmlElement(name, value, attrName, null, selfClosing);
                        nodes.add(current);
                    } else if (!StringUtil.isNullOrEmpty(attrName)) { 
                        current.addAttribute(attrName, value);
                    } else if (rowMode && idx > 0 && current.getChild(0).getName().equals("Row")) {
                        XmlElement child =  new XmlElement("Row", value, attrName, null, selfClosing);
                        current.addChild(child);
                        current = child;
                    }
                } else { // Descend into the children of the current element.
                    // j is the number of matching children found so far, minus one
                    int j = -1;
                    boolean found = false;
                    int foundIndex = -1;
                    // Counts same-named children and stops at the idx-th match, which leaves j at
                    // the match count minus one and foundIndex at the last match.
                    for (int k = 0; j < idx && k < current.getChildren().size(); k++) {
                        if (current.getChild(k).getName().equals(name)) {
                            found = true;
                            j++;
                            foundIndex = k;
                        }
                    }
                    if (!found) { 
                        if (rowMode) {
                            // When the count of top-level elements equals the requested Row index,
                            // each top-level element named like the cursor is copied, with its
                            // value, as a Row under the first top-level element, and the list is
                            // cut to that one element; for example, two top-level rec elements and
                            // Row[2] add two Rows and leave j at 1.
                            if (nodes.size() == idx && name.equals("Row")) { 
                                for (int k = 0; k < nodes.size(); k++) {
                                    XmlElement node = (XmlElement) nodes.get(k);
                                    if (node.getName().equals(current.getName())) {
                                        XmlElement child = new XmlElement("Row", node.getValue());
                                        ((XmlElement)nodes.get(0)).addChild(child);
                                        j++;
                                    }
                                }
                                nodes.setSize(1);
                                
                            }
                        } 
                        // With idx 2 and j at -1, two empty siblings are added first, so the new
                        // child becomes the third.
                        while (j < idx - 1) {
                            XmlElement parent = new XmlElement(name, "", "", null, selfClosing);
                            current.addChild(parent);
                            j++;
                        }
                        // With an attribute segment, the value is stored only on the attribute and
                        // the element text stays empty.
                        XmlElement child = new XmlElement(name, StringUtil.isNullOrEmpty(attrName) ? value : "", null, null, selfClosing); 
                        child.addAttribute(attrName, !StringUtil.isNullOrEmpty(attrName) ? value : "");
                        current.addChild(child);
                        current = child;
                    } else if (j == idx) { 
                        if (i == parts.length - 1) { 
                            current = current.getChild(foundIndex);
                            if (!StringUtil.isNullOrEmpty(attrName))
                                current.addAttribute(attrName, value);
                            else
                                current.setValue(value);
                            current.setSelfClosing(selfClosing);
                        } else {
                            current = current.getChild(foundIndex);
                        }
                    } else if (j < idx) { 
                        // In row mode a Row segment is always appended as a new child, and the
                        // cursor moves to it only when more segments follow.
                        if (rowMode && name.equals("Row")) { 
                            XmlElement child = new XmlElement(name, value, attrName, null, selfClosing);
                            current.addChild(child);
                            if (i != parts.length - 1)
                                current = child;
                        } else if (rowMode && idx > 0 && current.getChild(0).getChildren().size() > 0 && current.getChild(0).getChild(0).getName().equals("Row")) {
                            current = current.getChild(foundIndex);
                            XmlElement child = new XmlElement("Row", value, attrName, null, selfClosing);
                            current.addChild(child);
                            current = child;
                        } else {
                            while (j < idx - 1) {
                                XmlElement parent = new XmlElement(name, "", "", null, selfClosing);
                                current.addChild(parent);
                                j++;
                            }
                            XmlElement child = new XmlElement(name, value, attrName, null, selfClosing);
                            current.addChild(child);
                            current = child;
                        }
                    } else {
                        throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, "XPath index is invalid.  You have skipped a repeated element."));
                    }
                }
            }
            // Reset so that the next addPath starts again from the top-level elements.
            current = null;
        } 
        catch (RSBException e) {
            // Also reset on failure so the cursor does not stay inside the tree; elements already
            // added by this call remain.
            current = null;
            throw ExceptionHelper.wrapException(e, new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, "Error adding XPath: " + e.getDetails()));
        }
    }

    /**
     * Empties the tree, the cursor and the shared buffer so the builder can start a new document.
     */
    public void clear() throws RSBException {
        for (int i = 0; i < nodes.size(); i++) {
            ((XmlElement) nodes.get(i)).clearChildren();
        }
        nodes.clear();
        current = null;
        //Optimization: Reuse the same string builder instance:
        buffer.setLength(0);
    }

    private String getAttributeName(String xpath) {
        // Returns the text after the first @, so item@id gives id, or an empty string when there
        // is no @.
        int attrPos = xpath.indexOf('@');

        if (attrPos == -1)
            return "";

        return xpath.substring(attrPos + 1);
    }

    private int parsePredicateIndex(String xpath) throws RSBException {
        // Takes the text between the first [ and the first ], and uses 0 if either is missing; for
        // example, row[3] gives 3, while row[last] is rejected as not an index.
        int startPredicate = xpath.indexOf('[');
        int endPredicate = xpath.indexOf(']');
        String predicate = "0";

        if (startPredicate >= 0 && endPredicate >= 0) {
            predicate = xpath.substring(startPredicate + 1, endPredicate);
        }

        try {
            return StringUtil.parseInt(predicate);
        } catch (Exception e) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327685, "Illegal XPath, predicate only supports indicies. XPath=" + xpath));
        }
    }

    private String getElementName(String xpath) {
        // Cuts before the predicate if there is one, otherwise before the attribute, so both
        // item[1]@id and item@id give item.
        int predicatePos = xpath.indexOf('[');
        if (predicatePos >= 0)
            return xpath.substring(0, predicatePos);

        if (xpath.indexOf('@') >= 0)
            return xpath.substring(0, xpath.indexOf('@'));

        return xpath;
    }

    public void setDeclareXml(boolean declareXml) {
        this.declareXml = declareXml;
    }

    public void setRowMode(boolean rowMode) {
        this.rowMode = rowMode;
    }

    @Override
    public String toString() {
        //Optimization: Reuse the same string builder instance:
        buffer.setLength(0);

        if (declareXml) {
            buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        }
        // Several top-level elements are written one after another, which gives more than one root
        // element.
        for (int i = 0; i < nodes.size(); i++) {
            XmlElement node = (XmlElement) nodes.get(i);
            node.writeTo("", buffer);
        }

        return buffer.toString();
    }
}
