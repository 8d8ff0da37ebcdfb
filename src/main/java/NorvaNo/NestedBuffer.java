package NorvaNo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import rssbus.RSBException;

/**
 * Stores the state of the nested XML being parsed.
 */
public class NestedBuffer
{
    /**
     * This holds text and key/value pairs for one XML element. While a scope is open, depth is
     * zero or more and new content goes to scopes[depth].
     */
    private String name = "";
    private String prefix = "";
    private ArrayList<String> textBuffer = new ArrayList();
    private ArrayList<String> keys = null;
    private ArrayList<String> values = null;
    private Vector<NestedScope> scopes = null;
    private int depth = -1;
    private NestedBuffer parent = null;
    private Vector<NestedBuffer> children = null;
    private Hashtable<String, Integer> childIndex = null;
    /**
     * This counts the addScopedText calls since the last pushScope; pushScope resets it to 0.
     */
    int mode = 0;

    /**
     * Creates a new instance of the <code>NestedBuffer</code> class.
     *
     * @param name The name of the buffer tag.
     * @param prefix The nested buffer namespace's prefix.
     */
    public NestedBuffer(String name, String prefix)
    {
        this(name, prefix, null);
    }

    /**
     * Creates a new instance of the <code>NestedBuffer</code> class.
     *
     * @param name The name of the buffer tag.
     * @param prefix The nested buffer namespace's prefix.
     * @param initialText The initial text buffer value.
     */
    public NestedBuffer(String name, String prefix, String initialText)
    {
        this.name = name;
        this.prefix = prefix;

        if (initialText != null) {
            this.textBuffer.add(initialText);
        }
    }

    /**
     * Gives the name of the tag.
     *
     * @return The name of the tag.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Gives the nested buffer namespace's prefix.
     *
     * @return The prefix used by this nested buffer.
     */
    public String getPrefix()
    {
        return this.prefix;
    }

    /**
     * Gives the text buffer.
     *
     * @return An ArrayList of <code>String</code> values.
     */
    public ArrayList<String> getTextBuffer()
    {
        return this.textBuffer;
    }

    /**
     * Appends text to the text buffer.
     *
     * @param text The next piece of text to append.
     */
    public void appendText(String text)
        throws RSBException
    {
        // While scoped, text is also kept here only when exactly one scoped text has been added.
        // Otherwise the local buffer is cleared.
        if (this.depth >= 0) {
            // the text goes to the current scope
            NestedScope currentScope = (NestedScope) this.scopes.get(this.depth);

            currentScope.appendText(text);

            // with exactly one scoped text added, the text is also kept here
            if (this.mode == 1) {
                this.textBuffer.add(text);
            } else {
                this.clearText();
            }

            return;
        } else {
            this.textBuffer.add(text);
        }
    }

    /**
     * Resets the text buffer.
     */
    public void clearText()
    {
        this.textBuffer.clear();
    }

    /**
     * Returns the text value for this nested buffer.
     */
    public String getText()
    {
        if (this.depth >= 0) {
            // While scoped, the text comes from the first scope, not the current one.
            return this.scopes.get(0).toString();
        } else {
            // This throws when unscoped and no text has been buffered.
            return (String) this.textBuffer.get(0);
        }
    }

    /**
     * Whether or not there are associated key/values for this nested buffer.
     *
     * @return Returns true if there are key-values for this nested buffer.
     */
    public boolean hasKeys()
    {
        return this.keys != null;
    }

    /**
     * Returns the keys.
     *
     * @return The key values for this nested buffer.
     */
    public ArrayList<String> getKeys()
    {
        return this.keys;
    }

    /**
     * Returns the values.
     *
     * @return The values of the key-values for this nested buffer.
     */
    public ArrayList<String> getValues()
    {
        return this.values;
    }

    /**
     * Adds a key-value.
     *
     * @param key The key-value to add.
     * @param value The value for key-value to add.
     */
    public void addKeyValue(String key, String value)
        throws RSBException
    {
        // The lists are created on first use, so hasKeys becomes true even when the pair goes only
        // to a scope.
        if (this.keys == null) {
            this.keys = new ArrayList();
        }

        if (this.values == null) {
            this.values = new ArrayList();
        }

        if (this.depth >= 0) {
            // the key-value goes to the current scope
            NestedScope currentScope = (NestedScope) this.scopes.get(this.depth);

            currentScope.addKeyValue(key, value);

            // with exactly one scoped text added, the key-value is also kept here
            if (this.mode == 1) {
                this.keys.add(key);
                this.values.add(value);
            }
        } else {
            this.keys.add(key);
            this.values.add(value);
        }
    }

    /**
     * Resets the key-value pairs.
     */
    public void clearKeyValues()
    {
        if (this.keys != null) {
            this.keys.clear();
        }

        if (this.values != null) {
            this.values.clear();
        }

        this.keys = null;
        this.values = null;
    }

    /**
     * Returns the parent buffer.
     *
     * @return The parent's <code>NestedBuffer</code>.
     */
    public NestedBuffer getParent()
    {
        return this.parent;
    }

    /**
     * Sets the parent <code>NestedBuffer</code>.
     *
     * @param parent The parent <code>NestedBuffer</code>
     */
    public void setParent(NestedBuffer parent)
    {
        this.parent = parent;
    }

    /**
     * Checks if the buffer has any children.
     *
     * @return If the buffer has children.
     */
    public boolean hasChildren()
    {
        return this.children != null;
    }

    /**
     * Gets the children
     *
     * @return The children for this nested buffer.
     */
    public Vector<NestedBuffer> getChildren()
    {
        return this.children;
    }

    /**
     * Adds a child.
     *
     * @param child The child NestedBuffer to add.
     */
    public void addChild(NestedBuffer child)
    {
        if (this.children == null) {
            this.children = new Vector();
            this.childIndex = new Hashtable();
        }

        this.children.add(child);
        // Only the names are indexed; the stored 0 is never read, and a repeated name adds another
        // child under the same key.
        this.childIndex.put(child.getName(), 0);
    }

    /**
     * Checks for whether this nested buffer has a child with the specified name.
     *
     * @param name The name of the child to check for.
     */
    public boolean hasChild(String name)
    {
        return this.childIndex == null ? false : this.childIndex.containsKey(name);
    }

    /**
     * Checks for whether the nested buffer is currently scoped.
     *
     * @return True if the nested buffer is scoped.
     */
    public boolean isScoped()
    {
        return this.depth >= 0;
    }

    /**
     * Pushes a new scope onto this nested buffer.
     *
     * @param xpath The path of the scope.
     * @param emitOnWrite The flag passed to the new scope.
     */
    public void pushScope(String xpath, boolean emitOnWrite)
    {
        if (this.scopes == null) {
            this.scopes = new Vector();
        }

        this.scopes.add(new NestedScope(xpath, emitOnWrite));
        // The depth always matches the index of the last scope pushed.
        this.depth++;
        this.mode = 0;
    }

    /**
     * Adds text to the current scope and counts it.
     *
     * @param text The text to add.
     */
    public void addScopedText(String text)
        throws RSBException
    {
        this.scopes.get(this.depth).addText(text);
        this.mode++;
    }

    /**
     * Finishes the current scope.
     */
    public void popScope()
        throws RSBException
    {
        // Finishing a scope does not remove it or lower the depth, so later text still goes to
        // this scope.
        NestedScope scope = this.scopes.get(this.depth);
        scope.finish();
    }

    /**
     * Resets all metadata for this nested buffer.
     */
    public void reset()
    {
        this.name = "";
        this.prefix = "";
        this.textBuffer.clear();

        if (this.scopes != null) {
            this.scopes.clear();
        }

        this.scopes = null;
        this.parent = null;

        // childIndex is only non-null when children exists, since addChild creates both together.
        // The children are reset, but the list is kept.
        if (this.children != null) {
            this.childIndex.clear();
            this.childIndex = new Hashtable();

            for (NestedBuffer child : this.children) {
                child.reset();
            }
        }
    }
}
