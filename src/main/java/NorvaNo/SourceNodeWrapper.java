/*
 * Column-reference node that holds a fixed ColumnReference and returns it as its source. The
 * one-argument constructor uses a null name with the jscomplete flag false, and the named one sets
 * the flag to true.
 */
package NorvaNo;

/**
 * An expression node that wraps a source expression.
 * 
@hidden
*/
public final class SourceNodeWrapper extends ColumnRef implements SourceHolder
{
    private final ColumnReference source;

    public SourceNodeWrapper(ColumnReference val)
    {
        this(null, false, val);
    }

    public SourceNodeWrapper(String name, ColumnReference val)
    {
        this(name, true, val);
    }

    public SourceNodeWrapper(String name, boolean jscomplete, ColumnReference val)
    {
        super(name, name, jscomplete);
        this.source = val;
    }

    @Override
    public AbstractQueryNode getSource()
    {
        return source;
    }

    @Override
    public boolean supportsName(String name)
    {
        // Always false, so no name lookup resolves to this wrapper.
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public Object clone()
    {
        // The clone shares the same source reference, and copyFrom then copies the rest of the
        // node's state.
        SourceNodeWrapper node = new SourceNodeWrapper(getName(), isJsComplete(), source);
        node.copyFrom(this);
        return node;
    }

    @Override
    public TypedValue createDefault()
    {
        // Defaults to a null typed value whatever the wrapped source is.
        return TypedValue.nullValue();
    }

}
