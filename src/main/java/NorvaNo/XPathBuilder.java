package NorvaNo;

import java.util.Vector;
import java.util.regex.Pattern;

import rssbus.RSBException;

/**
 * <p>Builds a JSON string from a set of path,value pairs.</p>
 * <p>Paths are expressed in an xpath style delimited by <code>separator</code>; indexers such as
 * <code>[0]</code> produce arrays.</p>
 */
public class XPathBuilder {

  /**
   * <p>Creates an empty builder where paths/values can be added iteratively and a JSON string emitted.</p>
   */
  public XPathBuilder(){
    nodes = new Vector();
  }

  /**
   * <p>Creates a JSON string from the paths,values passed where paths are expressed in an xpath style delimited by <code>separator</code>. </p>
   *
   * @param paths   Vector of paths.
   * @param values  Vector of values, corresponding exactly to each element in paths
   * @param types Vector of value types.
   * @param pretty True if the output should be pretty printed.
   */
  public XPathBuilder(Vector<String> paths,Vector<String> values, Vector<Integer> types,boolean pretty) {
    this.pretty = pretty;
    nodes = new Vector();
    // The size check only bails out when both values and types differ in length from paths; a
    // mismatch in just one of them reaches the loop, where a shorter vector throws and stops the
    // constructor.
    if ((paths.size() != values.size()) && (paths.size() != types.size())) return;

    for (int i=0;i<paths.size();i++){
      String path = paths.get(i);
      // Paths are rooted under a "/json" node so every entry shares one top-level element; a path
      // already starting with "/json" is left as is.
      path = (path.startsWith("/json"))?path:"/json"+path;
      try {
        // A path that fails to add is skipped silently and the rest are still added.
        addValue(path, values.get(i), types.get(i));
      } catch (Exception e) {}
    }
  }

  /**
   * <p>Single path,value object</p>
   *
   * <p>Creates a JSON string from a single path,value pair constructed as xpath</p>
   *
   * @param path element name to work on, expressed as xpath delimited with <code>separator</code>.
   *
   * e.g <pre> /values[1]/OrderID[2]/value </pre>
   *
   * @param value String value to set
   * @param type Type of the value you intend to set
   * @param pretty True if the output should be pretty printed.
   */
  public XPathBuilder(String path, String value, int type, boolean pretty) {
    // Same rooting as the vector constructor; an invalid path leaves the builder empty rather than
    // throwing.
    path = (path.startsWith("/json"))?path:"/json"+path;
    this.pretty = pretty;
    nodes = new Vector();
    try {
      this.addValue(path, value, type);
    } catch (Exception e) {
    }
  }

  /**
   * <p>Sets whether the output should be pretty printed.</p>
   * @param pretty  True if the output should be pretty printed.
   * */
  public void setPretty(boolean pretty) {
    this.pretty = pretty;
  }

  /**
   * <p>Sets the rowMode preprocessor toggle.</p>
   * <p> when set to true a <pre>Row[n]</pre> segment becomes <pre>[n]</pre> and a <pre>Row</pre> segment becomes <pre>[0]</pre>.</p>
   * @param rowMode  True to enable rowMode.
   * */
  public void setRowMode(boolean rowMode) {
    this.rowMode = rowMode;
  }

   /**
   * <p>Add a value to the session in this xPath</p>
   *
   * @param path element name to work on, expressed as xpath delimited with <code>separator</code>.
   * @param value String value to set
   * @throws RSBException if the path is invalid.
   */
  public void addValue(String path, String value) throws RSBException {
    addValue(path,value,XmlConstants.TYPE_DEFAULT);
  }


  /**
   * <p>Add a value to the session in this xPath</p>
   * @param path element name to work on, expressed as xpath delimited with <code>separator</code>.
   * @param value String value to set
   * @param type int value corresponding to <code>XmlConstants</code> types.
   * @throws RSBException if the path is invalid.
   */
  public void addValue(String path, String value, int type) throws RSBException {
    try {
      /* Leave nulls null; commas are removed from numbers */
      String newValue = null;
      if (!StringUtil.isNullOrEmpty(value)) {
        // Numbers only ever use "," as a group separator, so "1,234" becomes "1234".
        if( (type == XmlConstants.TYPE_NUMBER) && (value.contains(",")) ) {
          // number type: commas are group separators
          value = value.replace(",","");
        }
        else if( (type == XmlConstants.TYPE_DECIMAL) && (value.contains(",")) ) {
          // decide from which separator comes first whether "," is a group or the decimal separator
          if (value.indexOf(",") < value.indexOf(".") ) {
            value = value.replace(",","");
          } else {
            value = value.replace(".","");
            value = value.replace(",",".");
          }
        }
        // Only non-empty values are trimmed; null and empty input leave newValue null.
        newValue = value.trim();

      }

      /* If the new value is a json array or object, use addJsonTree to iterate through and add leafs */
      boolean isJson = false;
      if (!StringUtil.isNullOrEmpty(newValue)) {
        if ( (newValue.charAt(0) == '{') || (newValue.charAt(0) == '[')) isJson = true;
      }

      // Embedded JSON is expanded into child nodes only when parsing is enabled and the caller
      // gave no explicit type; otherwise the text is stored as one value.
      if ((parseJsonValues) && (type == XmlConstants.TYPE_DEFAULT) && isJson) {
        if (clearExisting==true) clearPath(path);
        /* empty arrays and objects are added as plain values below */
        if (!newValue.equals("[]") && !newValue.equals("{}")) {
          JsonPath jsr = new JsonPath();
          jsr.setConfig("StringProcessingOptions=1");
          jsr.setInput(value);

          jsr.parse();
          addJsonTree(jsr, "$", path);
          return;
        }
      }

      // Row rewriting runs after normalising, so "/a/Row[2]/b" becomes "/a[2]/b" and a bare
      // "/a/Row/b" becomes "/a[0]/b". "Row[" must be replaced first, or the second replace would
      // turn "Row[2]" into "[0][2]".
      path = PathNormalizer.normalize(path);
      if (this.rowMode) {
        //rebuild row vs row such as rows[0].Something vs Something
        path = StringUtil.replace(path, this.separator + "Row[", "[");
        path = path.replaceAll(Pattern.quote(this.separator + "Row") + "(?=" + Pattern.quote(String.valueOf(this.separator)) + "|$)", "[0]");
      }
      String[] elements = StringUtil.splitPath(path, false, this.separator, true);

      // loop through path elements
      for (int e = 0; e < elements.length; e++) {
        String element = elements[e];
        // Empty segments, such as the one before a leading separator, are skipped.
        if (element.equals("")) continue;

        /* escape chars handling */
        if (element.indexOf(this.separator) >= 0 && this.escapeSlash && this.separator == '/')
          element = StringUtil.replace(element, String.valueOf(this.separator), "\\" + this.separator);

        /* we've got an element - what kind? (if we've got no more, we're done) */
        boolean lastSegment = (e == (elements.length - 1));

        /* because of dots we need to make sure we have a [index] where indicated */
        String elementName = stripPredicate(element);

        /* paths with no indicies */
        int[] elementIndex = new int[] {-1} ;

        /* handle indexers if they exist */
        if (element.indexOf('[') > 0) {
          elementIndex = parseIndices(element);
        }

        int thisType; // an element with a predicate is an array
        if (elementIndex[0]>=0) {
          thisType = XmlConstants.NODE_ARRAY;
        } else {
          if (lastSegment) {
            // the last segment without an index holds the value
            thisType = XmlConstants.NODE_VALUE;
          } else {
            // we don't know our type
            thisType = XmlConstants.NODE_OBJECT;
          }
        }

        String value2 = "";

        if (lastSegment) {
          // For embedded JSON the trimmed text is stored; otherwise the untrimmed, comma-processed
          // value is stored.
          value2 = (isJson)?newValue:value;
        }

        if (this.currentNode == null) {
          // no current node: match the element against the root level nodes,
          // appending to an existing one rather than starting a new one
          for (Object node : nodes) {
            if (((XmlConstants) node).getName().equals(elementName)) {
              currentNode = (XmlConstants) node;
              break;
            }
          }

          if (currentNode == null) {
            // we didn't find the element so we're adding relative
            // to root level now.
            this.currentNode = new XmlConstants(thisType, elementName, "");
            this.nodes.add(currentNode);
          }

          // set current node, then put the value
          if (elementIndex[0]>=0) {
            // addIndexed handles if we are not actually a repeating node with
            // children of ourselves
            this.currentNode.setType(XmlConstants.NODE_ARRAY);
            this.addIndexed(elementIndex,lastSegment,thisType,value2,type);
          } else if (lastSegment) {
            // A last segment that already has children keeps them and ignores the value.
            if (this.currentNode.getChildren().size()==0) {
              this.currentNode.setType(thisType);
              this.currentNode.setValue(value2);
            }
          } else {
            this.currentNode.setType(XmlConstants.NODE_OBJECT);
          }
        } else {
          /* if we have a "current" node, we are looking for our
             segment name as a child of that node. */
          boolean hasMatch = false;
          int idx = -1;
          /* did we get passed in a matching segment name? */
          for (int i = 0; (!hasMatch) && i < this.currentNode.getChildren().size(); i++) {
            if (this.currentNode.getChild(i).getName().equals(elementName)) {
              hasMatch = true;
              idx = i;
            }
          }

          if (!hasMatch) {
            if (thisType == XmlConstants.NODE_ARRAY) {
              // special handling for indexed types.
              // make a node that addIndexed can extend.
              XmlConstants parentNode = new XmlConstants(XmlConstants.NODE_ARRAY, elementName, "");
              this.currentNode.addChild(parentNode);
              this.currentNode = parentNode;
              this.addIndexed(elementIndex, lastSegment, thisType , value2, type);
            } else {
              XmlConstants parentNode = new XmlConstants(thisType, elementName, (lastSegment) ? value2 : "", (lastSegment) ? type : XmlConstants.TYPE_DEFAULT);
              this.currentNode.addChild(parentNode);
              this.currentNode = parentNode;
            }
            // done with this unique element
          } else {
            if (elementIndex[0] >= 0) {
              this.currentNode = this.currentNode.getChild(idx);
              this.addIndexed(elementIndex, lastSegment, thisType, value2, type);
            } else {
              this.currentNode = this.currentNode.getChild(idx);
              if (lastSegment) {
                if (this.currentNode.getChildren().size() == 0 ) {
                  this.currentNode.setType(thisType);
                  this.currentNode.setValue(value2);
                } else {
                  // An existing node with children is overwritten only when clearExisting is set;
                  // otherwise the new value is dropped.
                  if (this.clearExisting) {
                    this.currentNode.clear();
                    this.currentNode.setType(thisType);
                    this.currentNode.setValue(value2);
                  }
                }
              } else {
                // otherwise we are just pushing the index that exists and will continue looping.
                if (this.currentNode.getType() == XmlConstants.NODE_VALUE) {
                  // a former value node now has children
                  this.currentNode.setType(XmlConstants.NODE_OBJECT);
                }
              }
            }
          }
        }
      }
      // all done with loop, set "current" to null
      this.currentNode = null;
    } catch (RSBException e) {
      this.currentNode = null;
      // Only RSBException is wrapped here; other exceptions propagate unchanged.
      throw ExceptionHelper.wrapException(e,new ErrorDetail(ErrorCategory.DATA_SOURCE, 327684, "Error adding XPath: " + e.getDetails()));
    }
  }

  /**
   * <p>Clears all the paths and values.</p>
   */
  public void clear() throws RSBException {
    for (int i = 0; i < this.nodes.size(); i++) {
      ((XmlConstants) this.nodes.get(i)).clear();
    }
    this.nodes.clear();
    this.currentNode = null;
    this.currentPath = null;
    this.output.setLength(0);
  }

  /**
   * Walks the path with the same normalising and Row rewriting as addValue, without touching
   * currentNode, and stops quietly at the first missing segment or index.
   */
  private void clearPath(String path) throws RSBException {

    path = PathNormalizer.normalize(path);
    if (this.rowMode) {
      //rebuild row vs row such as rows[0].Something vs Something
      path = StringUtil.replace(path, this.separator + "Row[", "[");
      path = path.replaceAll(Pattern.quote(this.separator + "Row") + "(?=" + Pattern.quote(String.valueOf(this.separator)) + "|$)", "[0]");
    }
    String[] elements = StringUtil.splitPath(path, false, this.separator, true);

    XmlConstants node = null;

    // loop through path elements
    for (int e = 0; e < elements.length; e++) {
      String element = elements[e];
      if (element.equals("")) continue;

      /* escape chars handling */
      if (element.indexOf(this.separator) >= 0 && this.escapeSlash && this.separator == '/')
        element = StringUtil.replace(element, String.valueOf(this.separator), "\\" + this.separator);

      /* we've got an element */
      boolean lastSegment = (e == (elements.length - 1));

      /* because of dots we need to make sure we have a [index] where indicated */
      String elementName = stripPredicate(element);

      /* paths with no indicies */
      int[] elementIndex = new int[] {-1} ;

      /* handle indexers if they exist */
      if (element.indexOf('[') > 0) {
        elementIndex = parseIndices(element);
      }

      if (node==null) {
        // match the element against the root level nodes
        for (Object oNode : nodes) {
          if (((XmlConstants) oNode).getName().equals(elementName)) {
            //set node, DO NOT change current currently.
            node = (XmlConstants) oNode;
            break;
          }
        }
        if (node == null) {
          // nothing to clear
          return;
        }

      } else {

        boolean hasMatch = false;
        int idx = -1;
        /* did we get passed in a matching segment name? */
        for (int i = 0 ; (!hasMatch) && i < node.getChildren().size() ; i++) {
          if (node.getChild(i).getName().equals(elementName)) {
            hasMatch = true;
            idx = i;
          }
        }

        if (hasMatch) {
          node = node.getChild(idx);
          if (elementIndex[0]>=0) {
            // follow the indices down
            int i;
            for ( i = 0; i < elementIndex.length; i++ ) {
              // An index past the last child means there is nothing to clear.
              if (elementIndex[i]>=node.getChildren().size()) {
                //cannot clear what does not exist
                return;
              }
              node = node.getChild(elementIndex[i]);
            }
          }
        } else {
          // punt if kid doesn't exist
          return;
        }
      }

      /* clear it if we actually found it */
      if (lastSegment) {
        node.clear();
      }
    }
  }

  /**
   * Recursively walks the parsed JSON at path and re-adds each leaf through addValue under
   * appendPath. Node type 1 is treated as an array and 0 as an object.
   */
  private void addJsonTree(JsonPath jsr, String path, String appendPath) throws RSBException {
    jsr.setXPath(path);
    int cnt = jsr.getChildCount();

    if (cnt == 0) {
      // no children: an empty array or object
      if (jsr.getNodeType() == 1){
        // Empty containers are re-added as literal "[]" or "{}", which addValue stores as plain
        // values.
        addValue(appendPath, "[]");
      } else if (jsr.getNodeType() == 0) {
        addValue(appendPath, "{}");
      }
      return;
    } else {
      // walk the children; any of them may be a leaf
      for (int i=0;i<cnt ;i++ ) {
        if (jsr.getNodeType() == 1){
          /* array */
          String itemPath = path + ".["+i+"]";
          jsr.setXPath(itemPath);
          if ((jsr.getNodeType() == 1) || (jsr.getNodeType() == 0)) {
            // more keys
            addJsonTree(jsr, itemPath, appendPath+"["+i+"]");
          } else {
            // singular values, final thing.
            addValue(appendPath+"["+i+"]", jsr.getNodeValue(), toNodeType(jsr.getNodeType()));
          }
        } else if (jsr.getNodeType() == 0) {
         /* object
            set index and get nodename */
          jsr.setXPath(path+".["+i+"]");
          String itemPath = path + "."+jsr.getNodeName();

          // Object keys are escaped against the separator so a key containing "/" does not split
          // the path.
          String dataType = PathEscaper.escape(jsr.getNodeName(), this.separator, true);

          if (jsr.getNodeType() == 1 || jsr.getNodeType() == 0) {
            addJsonTree(jsr, itemPath, appendPath+this.separator+dataType);
          } else {
            addValue(appendPath+this.separator+dataType, jsr.getNodeValue(), toNodeType(jsr.getNodeType()));
          }
        }
        // return to the parent before the next child
        jsr.setXPath(path);
      }
      return;
    }

  }

  /**
   * Maps the parser's value type codes to XmlConstants value types; any unlisted code becomes
   * TYPE_DEFAULT.
   */
  private int toNodeType(int jType) {
    int returnValue = XmlConstants.TYPE_DEFAULT;
    switch (jType) {
      case 3:
        returnValue = XmlConstants.TYPE_NUMBER;
        break;
      case 2:
        returnValue = XmlConstants.TYPE_STRING;
        break;
      case 4:
        returnValue = XmlConstants.TYPE_BOOLEAN;
        break;
      case 5:
        returnValue = XmlConstants.TYPE_NULL;
        break;
    }

    return returnValue;
  }

  /**
   * Appends null-valued placeholders until the parent has index children, so index 3 on an empty
   * array adds children 0 to 2.
   */
  private void padNodes(XmlConstants parentNode, int index, int type) throws RSBException {
    // fill in anything that we didnt touch
    XmlConstants xmc = null;
    for (int i = parentNode.getChildren().size(); i < index; i++) {
      xmc = new XmlConstants(type, "",null,XmlConstants.TYPE_NULL);
      parentNode.addChild(xmc);
    }
  }

  /**
   * <p>Works the value to the indexer</p>
   */
  private void addIndexed(int[] elementIndex, boolean lastSegment, int thisType, String newValue,int type) throws RSBException {
    XmlConstants newNode = null;
    // A node first added without an index keeps its old value or children as element [0] of the
    // new array. Children are handed to the copy before clear() empties the original.
    if (currentNode.getType() != XmlConstants.NODE_ARRAY) {
      /* the node was set up without an index; move its content into a
         first child and turn it into an array */

      // have we set the value of the path yet as a single element?
      if (currentNode.getType() == XmlConstants.NODE_VALUE) {
        newNode = new XmlConstants(XmlConstants.NODE_VALUE, "", currentNode.getValue(), currentNode.getValueType());
      } else {
        newNode = new XmlConstants(XmlConstants.NODE_OBJECT, "", "",XmlConstants.TYPE_DEFAULT,currentNode.getChildren(),false);
      }

      // turn into an array and CLEAR children
      currentNode.setType(XmlConstants.NODE_ARRAY);
      currentNode.clear();
      currentNode.addChild(newNode);
      newNode = null;
    }

    // loop over predicates.
    for (int j = 0; j < elementIndex.length; j++) {
      if (lastSegment) {
        padNodes(currentNode, elementIndex[j], (j==elementIndex.length-1)?XmlConstants.NODE_VALUE:thisType);
      } else {
        padNodes(currentNode, elementIndex[j], (j==elementIndex.length-1)?XmlConstants.NODE_OBJECT:thisType);
      }

      // did the index we have graft onto the end?
      if (elementIndex[j] == this.currentNode.getChildren().size()) {
        if (j == elementIndex.length - 1) {
          if (lastSegment) {
            // A null value is appended only when its type is TYPE_NULL; otherwise nothing is added
            // and currentNode stays on the array.
            if ((newValue != null) || (type == XmlConstants.TYPE_NULL))
              /* element or null!*/
              newNode = new XmlConstants(XmlConstants.NODE_VALUE, "", newValue, type);
          } else {
            newNode = new XmlConstants(XmlConstants.NODE_OBJECT, "", "");
          }
        } else {
          newNode = new XmlConstants(thisType, "", "");
        }

        if (newNode != null) {
          this.currentNode.addChild(newNode);
          this.currentNode = newNode;
          newNode = null;
        }

      } else {
        // no, it's should be in the elements
        this.currentNode = this.currentNode.getChild(elementIndex[j]);
        if (j == elementIndex.length - 1) {
          if (lastSegment) {
            // just set it if it's empty
            if (this.currentNode.getChildren().size() == 0 ) {
              this.currentNode.setType(XmlConstants.NODE_VALUE);
              this.currentNode.setValue(newValue);
              this.currentNode.setValueType(type);
            }
          } else {
            // otherwise we are just pushing the index that exists and will continue looping.
            this.currentNode.setType(XmlConstants.NODE_OBJECT);
          }
        } else {
          // we have to be a indexed, because we have a path to go down
          this.currentNode.setType(XmlConstants.NODE_ARRAY);
        }
      }
    }
  }

  /**
   * <p>Returns an list of indicies when passed an xpath predicate</p>
   * @param elementWithIndex String path with || no index
   * @return int[] list of predicates matching the indicies passed.
   */
  private int[] parseIndices(String elementWithIndex) throws RSBException {
    int[] returnIndicies;
    if (elementWithIndex.indexOf(']') > 0) {
      String[] indexCandidates = StringUtil.split(elementWithIndex, true, ']');
      returnIndicies = new int[indexCandidates.length];

      // loop over all predicates grabbing indicies
      for (int i=0;i<indexCandidates.length; i++) {
        try {
          int indexOfComponent = indexCandidates[i].indexOf('[');
          // The index is read from after "[" up to the split "]"; for "a[1][2]" this gives {1, 2}.
          // Any non-numeric predicate raises the illegal XPath error.
          returnIndicies[i] = StringUtil.parseInt(indexCandidates[i].substring(indexOfComponent+1));
        } catch (Exception e) {
          throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.DATA_SOURCE, 327684, "Illegal XPath, predicate only supports indicies. XPath=" + elementWithIndex));
        }
      }
    } else {
      returnIndicies = new int[] {-1} ;
    }
    return returnIndicies;
  }

  /**
   * <p>Returns the element name with any [x] indexer stripped off.</p>
   * @param element String path element being worked on.
   */
  private String stripPredicate(String element) {
    // strip element name if it has an indexer
      int i = element.indexOf('[');
      if ( i>=0 ) {
        element = element.substring(0,i);
      }
    return element;
  }


  /**
   * Formats all the xPaths and values stored and returns a json string representing the nodes.
   * @return String result
   */
  @Override
  public String toString() {
    final StringBuilder xob = this.output;
    xob.setLength(0);
    // With a non-default quote character, every descendant gets it, not only the root nodes.
    if (this.quoteChar != '"') {
      for (int i = 0; i < this.nodes.size(); i++) {
        XmlConstants node = (XmlConstants)this.nodes.get(i);
        applyQuote(node);
        node.write("", xob, this.pretty);
      }
    }
    else {
      for (int i = 0; i < this.nodes.size(); i++) {
        XmlConstants node = (XmlConstants)this.nodes.get(i);
        node.setQuoteChar(this.quoteChar);
        node.write("", xob, this.pretty);
      }
    }
    final String string = xob.toString();
    // An output that is only an empty array or object is returned as an empty string.
    if ("[]".equals(string) || "{}".equals(string)) {
      return "";
    }
    return string;
  }

  private void applyQuote(XmlConstants node) {
    node.setQuoteChar(quoteChar);
    for (XmlConstants child : node.getChildren()) {
      applyQuote(child);
    }
  }

  protected boolean rowMode = false;
  protected boolean pretty = true;
  private StringBuilder output = new StringBuilder();
  private char quoteChar = '"';

  private String currentPath = "";
  private char separator = '/';
  private boolean escapeSlash = true;


  private Vector nodes;
  private XmlConstants currentNode;

  protected boolean parseJsonValues = false;
  protected boolean clearExisting = false;

  protected StringBuilder buffer = new StringBuilder(1024);
  protected Vector<Integer> indices  = new Vector<Integer>();

}
