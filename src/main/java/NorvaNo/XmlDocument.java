package NorvaNo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML document read into memory with a current element chosen by a simple path.
 *
 * <p>A path is absolute: "/Envelope/Body/Fault". A step without prefix matches an element by its
 * local name ("Assertion" matches "saml:Assertion"); a step with a prefix matches the written name
 * exactly ("samlp:Response"). "name[n]" is the n-th such child and "[n]" the n-th child element
 * of any name (both from 1); otherwise the first match is taken.
 *
 * <p>Of the current element, {@link #count()} and {@link #childCount()} count its child elements
 * ({@link #elementName(int)} names them), {@link #size()} counts its attributes
 * ({@link #nodeName(int)}/{@link #nodeValue(int)}, also {@link #nameAt(int)}/{@link #valueAt(int)}),
 * {@link #text()} is its text and {@link #xml()} its markup. Selecting a path that is not there
 * leaves no current element: the counts are 0 and the text is "".
 *
 * <p>Text that is not well-formed XML fails {@link #load(String)} with a
 * {@link RestRuntimeException}.
 */
public class XmlDocument {
    private Document document;
    private Element current;
    private boolean strict = false;

    public XmlDocument() {
    }

    /** A document read from the text; nothing is read when it is null. */
    public XmlDocument(String xml) {
        // Without text there is no document: counts are 0, text is "" and no path exists.
        if (xml != null) {
            load(xml);
        }
    }

    /** Kept for the callers' settings; the reader always requires well-formed XML. */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * A "name=value" setting. ResolveXPathOnSet is the behaviour of this reader already (a path is
     * resolved when it is selected), so no setting changes anything.
     */
    public void setOption(String option) {
    }

    /** Reads the document; the root element becomes the current element. */
    public void load(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Needed so getLocalName gives the part after the prefix; matches relies on it.
            f.setNamespaceAware(true);
            // A document that has a DOCTYPE declaration fails to load.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            // Null is parsed as empty text, which is no XML, so load(null) throws.
            document = b.parse(new InputSource(new StringReader(xml == null ? "" : xml)));
            current = document.getDocumentElement();
        } catch (Exception ex) {
            // On failure nothing of an earlier document is kept.
            document = null;
            current = null;
            throw new RestRuntimeException(new ZlibFormatException(327685,
                    "The response is not well-formed XML: " + ZlibFormatException.describe(ex)));
        }
    }

    /** Whether the path names an element of the document. */
    public boolean exists(String path) {
        return find(path) != null;
    }

    /** Makes the element of the path the current element (none when it is not there). */
    public void select(String path) {
        // A path that is not there leaves no current element; the old one is not kept.
        current = find(path);
    }

    /** The number of child elements of the current element. */
    public int count() {
        return children(current).size();
    }

    /** Same as {@link #count()}. */
    public int childCount() {
        return count();
    }

    /** The name (as written, with any prefix) of the i-th child element, from 0; null past the end. */
    public String elementName(int i) {
        List<Element> c = children(current);
        // The written name, prefix included, e.g. "saml:Assertion".
        return i >= 0 && i < c.size() ? c.get(i).getTagName() : null;
    }

    /** The number of attributes of the current element (namespace declarations are not counted). */
    public int size() {
        return attributes(current).size();
    }

    /** The name of the i-th attribute of the current element, from 0; null past the end. */
    public String nodeName(int i) {
        List<Attr> a = attributes(current);
        return i >= 0 && i < a.size() ? a.get(i).getName() : null;
    }

    /** The value of the i-th attribute of the current element, from 0; null past the end. */
    public String nodeValue(int i) {
        List<Attr> a = attributes(current);
        return i >= 0 && i < a.size() ? a.get(i).getValue() : null;
    }

    /** Same as {@link #nodeName(int)}. */
    public String nameAt(int i) {
        return nodeName(i);
    }

    /** Same as {@link #nodeValue(int)}. */
    public String valueAt(int i) {
        return nodeValue(i);
    }

    /** The text of the current element, trimmed; "" when there is none. */
    public String text() {
        // getTextContent joins the text of all descendants: <a>x<b>y</b></a> gives "xy".
        return current == null ? "" : current.getTextContent().trim();
    }

    /** Same as {@link #text()}. */
    public String getText() {
        return text();
    }

    /** The markup of the current element (no XML declaration); "" when there is none. */
    public String xml() {
        if (current == null) {
            return "";
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(current), new StreamResult(w));
            return w.toString();
        } catch (Exception ex) {
            throw new RestRuntimeException(new ZlibFormatException(327685,
                    "Could not write the XML element: " + ZlibFormatException.describe(ex)));
        }
    }

    private Element find(String path) {
        if (document == null || path == null) {
            return null;
        }
        // Every path starts at the document, so "a/b" is the same as "/a/b"; empty steps are
        // skipped, so "//" acts as "/".
        String[] steps = path.split("/");
        Node node = document;
        for (String step : steps) {
            if (step.isEmpty()) {
                continue;
            }
            String name = step;
            int index = 1;
            int bracket = step.indexOf('[');
            // Only a step ending in "]" has an index; "x[2" is looked up as a plain name.
            if (bracket >= 0 && step.endsWith("]")) {
                name = step.substring(0, bracket);
                try {
                    // A non-numeric index finds nothing; 0 or a negative index never matches, as
                    // counting starts at 1.
                    index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            Element found = null;
            int seen = 0;
            for (Element child : children(node)) {
                // An empty name ("[n]") counts child elements of any name.
                if (name.isEmpty() || matches(child, name)) {
                    seen++;
                    if (seen == index) {
                        found = child;
                        break;
                    }
                }
            }
            if (found == null) {
                return null;
            }
            node = found;
        }
        // An empty path or "/" never leaves the document node, so it finds nothing rather than the
        // root.
        return node instanceof Element ? (Element) node : null;
    }

    private static boolean matches(Element e, String name) {
        // A prefixed step compares the written name, so another prefix for the same namespace does
        // not match.
        if (name.indexOf(':') >= 0) {
            return name.equals(e.getTagName());
        }
        // Falls back to the tag name when the element has no local name.
        String local = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
        return name.equals(local);
    }

    /**
     * Rebuilt on every call: count and elementName walk the children each time.
     */
    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        if (node == null) {
            return list;
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) c);
            }
        }
        return list;
    }

    private static List<Attr> attributes(Element e) {
        List<Attr> list = new ArrayList<>();
        if (e == null) {
            return list;
        }
        NamedNodeMap map = e.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            // Namespace declarations are left out, so <a xmlns:x="u" id="1"> has size 1 and
            // nodeName(0) is "id".
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                continue;
            }
            list.add(a);
        }
        return list;
    }
}
