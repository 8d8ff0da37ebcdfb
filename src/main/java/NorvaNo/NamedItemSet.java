/*
 * Holds a name, an optional type name, a list of query nodes and an optional fallback list, all
 * fixed at construction. The two-argument constructor leaves the type name and fallback list null.
 * clone builds a new set that shares the name strings, clones both lists and keeps null lists
 * null.
 */
package NorvaNo;

public class NamedItemSet implements DeepCloneable {
    private final CloneableList<AbstractQueryNode> fallbackItems;
    private final CloneableList<AbstractQueryNode> items;
    private final String name;
    private final String typeName;

    public NamedItemSet(String name, CloneableList<AbstractQueryNode> items) {
        this(name, null, items, null);
    }

    public NamedItemSet(String name, String typeName, CloneableList<AbstractQueryNode> items, CloneableList<AbstractQueryNode> fallbackItems) {
        this.name = name;
        this.typeName = typeName;
        this.items = items;
        this.fallbackItems = fallbackItems;
    }

    public CloneableList<AbstractQueryNode> getFallbackItems() {
        return fallbackItems;
    }

    public CloneableList<AbstractQueryNode> getItems() {
        return items;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object clone() {
        return new NamedItemSet(name, typeName, items == null ? null : (CloneableList<AbstractQueryNode>) items.clone(), fallbackItems == null ? null : (CloneableList<AbstractQueryNode>) fallbackItems.clone());
    }
}
