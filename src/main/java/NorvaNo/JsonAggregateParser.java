/*
 * Streaming JSON parser that stores top-level values under their paths, while a nested object or
 * array below the root path is gathered into pathStack and written as one aggregated value when
 * its closing bracket or brace arrives. keyBuilder builds flattened keys with array indexes for
 * nested items, limited by maxDepth. startElement, characters and endElement must be driven in
 * document order, since they share currentPath, tokenStack, pathStack and valueBuffer. Exceptions
 * are stored in error instead of thrown, and startElement does nothing once one is set.
 */
package NorvaNo;

import java.util.Hashtable;

import rssbus.RSBContext;
import rssbus.RSBException;

public class JsonAggregateParser extends JsonStreamParser {

  /**
   * Zero means no depth limit for building keys, a negative value lets every index through, and a
   * positive value admits indexes below it.
   */
  protected int maxDepth = 0;
  /**
   * When true, objects below the root never start an aggregate; only arrays do.
   */
  protected boolean rootOnly = true;
  protected boolean mapEnabled = false;

  protected ScopeStack pathStack = new ScopeStack();
  protected StringBuffer valueBuffer = new StringBuffer();

  protected PathBuilder keyBuilder;
  protected StringBuilder keyText;
  /**
   * Records whether each aggregated path began as an object or an array; filled only while
   * mapEnabled is true.
   */
  protected Hashtable<String, String> typeMap = new Hashtable<String, String>();

  public JsonAggregateParser(RSBContext rsbContext) throws RSBException {
    super(rsbContext);
    keyBuilder = new PathBuilder(this.pathFormat);
    keyText = keyBuilder.getBuilder();
    // The tracker must keep values, since getValues hands back its table.
    this.tracker.setKeepValues(true);
  }

  @Override
  public Hashtable<String, String> getValues() {
    return this.tracker.getValues();
  }

  /**
   * Returns null when mapping is off, when the path is null or empty, or when the path was never
   * recorded.
   */
  public String lookupType(String path) {
    if (!mapEnabled)
      return null;
    if (StringUtil.isNullOrEmpty(path))
      return null;
    else if (!typeMap.containsKey(path))
      return null;

    return typeMap.get(path);
  }

  public void setMaxDepth(int depth) {
    this.maxDepth = depth;
  }

  public void setRootOnly(boolean rootOnly) {
    this.rootOnly = rootOnly;
  }

  public void setStackFlag(boolean stack) {
    this.pathStack.setTrimValues(stack);
  }

  public void setMapEnabled(boolean mapEnabled) {
    this.mapEnabled = mapEnabled;
  }

  @Override
  public void setElementMap(Hashtable table) throws RSBException {
    // Element maps are always refused here with a data source error.
    throw ExceptionHelper.newException(new ErrorDetail(
                    ErrorCategory.DATA_SOURCE,
                    "ElementMap is not available here.  Please use JsonStream, JsonStreamIndexed or JsonStreamAggregates"));
  }

  @Override
  public void setOption(boolean val) {
    super.setOption(val);
    keyBuilder.setOption(val);
  }

  @Override
  public void characters(String pContent) {
    // set the Value
    super.characters(pContent);

    try {
      // Text is buffered only while an aggregate is open; endElement clears the buffer after every
      // element.
      if (!pathStack.isEmpty()) {
        this.valueBuffer.append(pContent);
      }
    } catch (Exception ev) {
      this.error = ev;
    }
  }

  @Override
  public void startElement(String pName) {
    if (this.error != null)
      return;

    super.startElement(pName);

    String name = normalizeName(pName);
    if (!this.tracker.isActive()) return;

    // With skipRoot set, an element sitting directly at the root path of an array does not begin
    // an aggregate.
    if (skipRoot && inArray && this.currentPath.length() == this.tracker.getRootPath().length())
      return;

    try {
      // No aggregate is open yet, so an element deeper than the root may open one, recorded as an
      // object or array in typeMap.
      if (pathStack.isEmpty()) {
        if (inObject && !this.rootOnly) {
          if (this.currentPath.length() > this.tracker.getRootPath().length()) {
            // we have left the root
            String objectPath = this.currentPath.toString();
            this.pathStack.push(objectPath);
            if (mapEnabled)
              this.typeMap.put(objectPath, "object");
          }
        }
        // see if this is a delim object
        else if (inArray && this.currentPath.length() > this.tracker.getRootPath().length()) {
          // de-limited  (Aggregates)
          String objectPath = this.currentPath.toString();
          this.pathStack.push(objectPath);

          if (mapEnabled)
            this.typeMap.put(objectPath, "array");

          // With a depth limit set, the key starts from the object path, or is extended with the
          // parent path if a key already exists.
          if (this.hasMaxDepth()) {
            if (this.keyBuilder.length() > 0)
              this.keyBuilder.append(buildPath(tokenStack.depth() - 2, null));
            else
              keyBuilder.reset(objectPath);
          }
        }

      }

      else {
        // Inside an aggregate, the flattened key is only extended once it already has content.
        if (this.keyBuilder.length() > 0) {
          // make sure we aren't using arrays or objects
          // for the item
          if (!inArray && !inObject)
            this.keyBuilder.append(name);
          else {
            // Walks down from the parent level past adjacent arrays or hierarchy objects to find
            // the level whose index decides the key.
            int index = this.tokenStack.depth() - 2;
            while (isNestedLevel(this.tokenStack, index))
              // we have adjacent arrays or a hierarchy
              // object
              index--;

            // Example: with maxDepth 2, indexes 0 and 1 add to the key, while index 2 marks it
            // skipped.
            if (withinDepth(tokenStack.indexAt(index))) {

              if (this.tokenStack.tokenAt(index).equals("["))
                this.keyBuilder.appendIndex(tokenStack.indexAt(index));
              else
                keyBuilder.appendObject();

              // allow us to create a pathstack object
              if (this.pathStack.size() < 2) {
                if (inObject && !this.rootOnly) {

                  String key = keyBuilder.toString();
                  this.pathStack.push(key);
                  if (mapEnabled)
                    this.typeMap.put(key, "array");

                } else if (inArray && this.hasMaxDepth()) {
                  String key = keyBuilder.toString();
                  this.pathStack.push(key);
                  if (mapEnabled)
                    this.typeMap.put(key, "array");
                }
              }

            } else
              this.keyBuilder.markSkipped();
          }
        }

      }
      // Every open aggregate gets the current path, appended for array members and written for
      // object members.
      if (!pathStack.isEmpty()) {
        if (inArray) {
          this.pathStack.appendAll(buildPath(this.tokenStack.depth() - 2,
                          null));
        }
        else if (inObject)
          this.pathStack.writeAll(buildPath(this.tokenStack.depth() - 2,
                              null));
      }

    } catch (Exception ex) {
      this.error = ex;
    }

  }

  @Override
  public void endElement(String pName) {

    try {
      String name = normalizeName(pName);
      boolean isAnon = StringUtil.isNullOrEmpty(name);

      if (!pathStack.isEmpty()) {
        // Closing an array finishes each open level; a flagged top entry is then written as one
        // value under its name and popped.
        if (name.equals("]")) {
          // close out any prev open at the array level
          this.pathStack.finishAll();
          if (this.pathStack.peekFlag()) {
            // close out
            writeValue(pathStack.peekName(), pathStack.peekText());
            this.pathStack.pop();
            this.arrayOpen = false;
          }
        } else if (name.equals("}")) {
          this.pathStack.closeAll();
          if (this.pathStack.peekFlag()) {
            writeValue(pathStack.peekName(), pathStack.peekText());
            this.pathStack.pop();
          }
        } else if (isAnon || this.tokenStack.currentType() != 0 && this.tokenStack.currentType() != 1) {

          if (pathStack.size() < 2) {
            if (this.keyBuilder.length() > 0) {
              // An anonymous array member is written under its index, which is then removed so the
              // key is restored for the next sibling.
              if (isAnon) {
                int index = this.tokenStack.indexAt(this.tokenStack.depth() - 1);

                if (this.withinDepth(index)) {
                  this.keyBuilder.appendIndex(index);
                  this.writeValue(this.keyBuilder.toString(),
                                  this.currentValue);
                  this.keyBuilder.removeLast();
                }
              }

              else
                this.writeValue(this.keyBuilder.toString(),
                                this.currentValue);
            }
          }

          // Unless the top entry is flagged, each open aggregate receives the name and its
          // buffered text as a pair.
          if (!pathStack.peekFlag()) {
            this.pathStack.writeAllPair(name,
                            valueBuffer.toString());
          }

        }

      } else if (isAnon && this.currentPath.length() == this.tracker.getRootPath().length()) {
        int index = this.tokenStack.indexAt(this.tokenStack.depth() - 1);

        if (this.withinDepth(index)) {
          this.currentPath.appendIndex(index);
          this.writeValue(this.currentPath.toString(), this.currentValue);
          this.currentPath.removeLast();
        }

      }

      if (!isAnon)
        this.keyBuilder.removeLast();

      super.endElement(pName);
    } catch (Exception ex) {
      this.error = ex;
    } finally {
      // Runs even on error, so buffered text never carries over into the next element.
      this.valueBuffer.setLength(0);
    }

  }

  @Override
  protected void onValue(String pPath) throws RSBException {
    String path = this.currentPath.toString();

    // The filter value is captured before the active check, so it is caught even while the tracker
    // is inactive.
    if (!filterFound && this.filterPaths.size() > 0) // filter for
    // subobjects
    {
      if (PathBuilder.matchesAny(this.filterPaths, path))
        this.filterValue = this.currentValue; // store
    }
    if (!this.tracker.isActive()) return;

    // only store root
    if (pathStack.isEmpty())
      this.tracker.put(path, this.currentValue);
  }

  protected void writeValue(String pKey, String pValue) throws RSBException {
    this.tracker.put(pKey, pValue);
  }

  private boolean hasMaxDepth() {
    return (this.maxDepth != 0);
  }

  private boolean withinDepth(int index) {
    // A negative maxDepth admits every index; otherwise the index must be below the limit.
    return (this.maxDepth < 0 || index < this.maxDepth);
  }
}
