/*
 * Tree node for an XML-like document: each node knows its parent, its first and last child and its
 * neighbours in a doubly linked sibling list, keeps a child count, and holds its text in a buffer.
 * appendChild grows the tree by linking a node after the current last child. selectPath and
 * selectNode resolve a path one step per call, recursing into the node found. They accept a name,
 * * or empty for any name, a [n] index, or a [last()] or [last()-k] filter, and the matched node's
 * position records the index it was reached by.
 */
package NorvaNo;

import java.util.StringTokenizer;
import java.util.Vector;

public class XmlNode extends XmlAttributeBase {
    private XmlNode parent;
    private XmlNode previousSibling;
    private XmlNode nextSibling;
    private XmlNode firstChild;
    private XmlNode lastChild;
    private int childCount;
    private String name;
    StringBuffer text;
    
    /**
     * level and current both start at the position passed to the constructor.
     */
    int level;
    int origin;
    int current;
    /**
     * Set by selectPath and selectNode to the index the node was matched with.
     */
    private int position;
    private int index;

    public XmlNode() {
        this(null, 0);
    }

    public XmlNode(XmlNode myParent, int currentPosition) {
        this(myParent, "", currentPosition);
    }

    public XmlNode(XmlNode myParent, String myName, int currentPosition) {
        childCount = 0;
        name = "";
        position = 0;
        index = 0;
        text = new StringBuffer();
        name = myName;
        parent = myParent;
        level = currentPosition;
        current = currentPosition;
    }

    public void setIndex(int idx){
        index = idx;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public XmlNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Returns detached copies carrying only name, level and text; they have no parent or children,
     * and changing them leaves this tree untouched.
     */
    public Vector getChildren() {
        Vector nodeList = new Vector(childCount);
        XmlNode nextNode = firstChild;
        while (nextNode != null) {
            XmlNode xmlNode = new XmlNode(null, nextNode.name, nextNode.level);
            xmlNode.setText(nextNode.getText());
            nodeList.add(xmlNode);
            nextNode = nextNode.nextSibling;
        }

        return nodeList;
    }

    /**
     * The first pass matches the first step against this node's own name, and a numeric filter
     * there passes only when it selects 1; later steps search the children. Indexes are 1-based,
     * and with last set they shift by one, so a[2] selects the third matching child.
     */
    public XmlNode selectPath(StringTokenizer tokenizer, boolean firstPass,
        boolean last) {
        XmlNode foundNode = null;

        String nodeName = tokenizer.nextToken();

        if (nodeName.equals(".")) {
            foundNode = this;
        } else if (nodeName.equals("..")) {
            foundNode = parent;
        } else {
            int lbracket;
            String filterExpr = "";
            // A bracketed filter is split off the step, e.g. item[ 3 ] gives name item and filter
            // 3.
            if ((lbracket = nodeName.indexOf('[')) > -1) {
                filterExpr = nodeName.substring(lbracket + 1,
                        nodeName.indexOf(']', lbracket)).trim();
                nodeName = nodeName.substring(0, lbracket).trim();
            }

            if ((filterExpr.length() > 0) && (firstChild != null)) {
                if (isNumeric(filterExpr)) {
                    int nodeCount = parseIndex(filterExpr);

                    if (last) {
                        nodeCount++;
                    }

                    // The range check uses the count of all children, not only those matching the
                    // name, so an index can pass it and still find no node in the walk below.
                    if ((nodeCount < 1) || (nodeCount > childCount)) {
                        return null;
                    }

                    if (!firstPass) {
                        foundNode = firstChild;

                        // Counts matching children from the first until the count reaches zero;
                        // for a[2] the second child named a is returned.
                        while (foundNode != null) {
                            if (foundNode.matchesName(nodeName)) {
                                nodeCount--;
                            }

                            if (nodeCount == 0) {
                                break;
                            }

                            foundNode = foundNode.nextSibling;
                        }

                        if (foundNode == null) { return null; }
                        foundNode.position = parseIndex(filterExpr);
                    } else if (nodeCount != 1) {
                        return null;
                    }
                } else if (filterExpr.startsWith("last()")) {
                    int minus = 0;

                    int dash;
                    if ((dash = filterExpr.indexOf('-')) > -1) {
                        filterExpr = filterExpr.substring(dash + 1).trim();

                        if (!isNumeric(filterExpr)) {
                            return null;
                        }

                        minus = parseIndex(filterExpr);
                    }

                    foundNode = lastChild;

                    // pos is the total child count minus k, e.g. 5 children and last()-1 give 4,
                    // whatever the children's names.
                    int pos = foundNode.parent.childCount - minus;

                    // Walks back from the last child and skips k matching children, so last()-1
                    // returns the next to last child with the name.
                    while (foundNode != null) {
                        if (foundNode.matchesName(nodeName)) {
                            if (minus == 0) {
                                break;
                            }

                            minus--;
                        }

                        foundNode = foundNode.previousSibling;
                    }

                    if (foundNode == null) { return null; }
                    foundNode.position = pos;
                } else {
                    // Any other filter text makes the step fail with null.
                    return null;
                }
            } else if (!firstPass) {
                for (foundNode = firstChild;
                        (foundNode != null) && !foundNode.matchesName(nodeName);
                        foundNode = foundNode.nextSibling) {
                }
            }
        }

        // On the first pass a name match on this node replaces whatever the child search found.
        if (firstPass && matchesName(nodeName)) {
            foundNode = this;
        }

        if (tokenizer.hasMoreTokens() && (foundNode != null)) {
            return foundNode.selectPath(tokenizer, false, last);
        } else {
            return foundNode;
        }
    }

    public XmlNode selectNode(PathSegment path) {
        XmlNode foundNode = null;

        String token = path.getText();

        // @ and $ both refer to this node, while .. is not followed here and returns null.
        if (token.equals("@") || token.equals("$")){ 
            foundNode = this;
        }else if (token.equals("..")){
            return null;
        } else {
            int lbracket;
            String filterExpr = "";
            if ((lbracket = token.indexOf("[")) > -1) {
                filterExpr = token.substring(lbracket + 1, token.indexOf("]", lbracket)).trim();
                token = token.substring(0, lbracket).trim();
            }

            if ((filterExpr.length() > 0) && (firstChild != null)) {
                if (isNumeric(filterExpr)) {
                    // Unlike selectPath, indexes here are 0-based: [0] is the first matching
                    // child, and the check admits 0 to childCount - 1.
                    int nodeCount = parseIndex(filterExpr);

                    if ((nodeCount < 0) || (nodeCount >= childCount)) {
                        return null;
                    }

                    foundNode = firstChild;
                    while (foundNode != null) {
                        if (foundNode.matchesName(token)) {
                            nodeCount--;
                        }

                        // The walk stops when the count drops below zero, e.g. [1] decrements to 0
                        // at the first match and to -1 at the second.
                        if (nodeCount < 0) {
                            break;
                        }

                        foundNode = foundNode.nextSibling;
                    }

                    if (foundNode == null) { return null; }
                    foundNode.position = parseIndex(filterExpr);
                } else if (filterExpr.startsWith("last()")) {
                    int minus = 0;

                    int dash;
                    if ((dash = filterExpr.indexOf("-")) > -1) {
                        filterExpr = filterExpr.substring(dash + 1).trim();

                        if (!isNumeric(filterExpr)) {
                            return null;
                        }

                        minus = parseIndex(filterExpr);
                    }

                    foundNode = lastChild;

                    int pos = foundNode.parent.childCount - minus;

                    while (foundNode != null) {
                        if (foundNode.matchesName(token)) {
                            if (minus == 0) {
                                break;
                            }

                            minus--;
                        }

                        foundNode = foundNode.previousSibling;
                    }

                    if (foundNode == null) { return null; }
                    foundNode.position = pos;
                } else {
                    return null;
                }
            } else {
                // Without a filter the first child whose name matches is taken, and no match gives
                // null.
                for (foundNode = firstChild; (foundNode != null) &&
                        !foundNode.matchesName(token);
                        foundNode = foundNode.nextSibling) {
                }
            }
        }

        if (path.hasNext() && foundNode != null) {
            return foundNode.selectNode(path);
        } else {
            return foundNode;
        }
    }

    /**
     * Empty and * match any name; other names compare without regard to case.
     */
    public boolean matchesName(String queryName) {
        if ((queryName.length() == 0) || queryName.equals("*")) {
            return true;
        } else {
            return name.equalsIgnoreCase(queryName);
        }
    }

    /**
     * An empty string counts as numeric, so a filter of last()- goes on with minus 0 and behaves
     * like last().
     */
    private static boolean isNumeric(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    private static int parseIndex(String value) {
        int nodeCount = 0;

        for (int i = 0; i < value.length(); i++) {
            // Builds the value from ASCII digits by subtracting the code of 0, e.g. 42 is 4 * 10 +
            // 2; callers check isNumeric first.
            nodeCount = (nodeCount * 10) + (value.charAt(i) - 48);
        }

        return nodeCount;
    }

    public void appendChild(XmlNode childNode) {
        childNode.parent = this;
        // Passing the current last child keeps sibling order: the node goes after it and becomes
        // the new last child.
        insertAfter(this.lastChild, childNode);
    }

    private void insertAfter(XmlNode existingNode, XmlNode newNode) {
        childCount++;

        if ((firstChild == null) || (lastChild == null) || (existingNode == null)) {
            addLast(newNode);
        } else {
            XmlNode nextSibling = existingNode.nextSibling;
            existingNode.nextSibling = newNode;
            newNode.previousSibling = existingNode;
            newNode.nextSibling = nextSibling;

            if (nextSibling == null) {
                lastChild = newNode;
                return;
            }
        }
    }

    private void addLast(XmlNode childNode) {
        // With no children the node becomes both first and last; otherwise it is linked in front
        // of the current first child.
        if (firstChild == null) {
            lastChild = (firstChild = childNode);
            childNode.nextSibling = null;
            childNode.previousSibling = null;
        } else {
            childNode.nextSibling = firstChild;
            firstChild.previousSibling = childNode;
            firstChild = childNode;
        }
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String newText) {
        text.setLength(0);
        text.append(newText);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        XmlNode c = (XmlNode) super.clone();
        // The copy gets its own text buffer, so setText on one node does not change the other's
        // text.
        c.text = new StringBuffer(text.toString());
        return c;
    }
}
