package NorvaNo;

/**
 * A table of a FROM clause or the target of a statement: a named table
 * (catalog.schema.name [AS alias]), a derived table ((SELECT ...) AS alias) or a parenthesized
 * table reference, followed by the next table joined to it, if any.
 */
public class TableRef extends ItemDescriptor implements DeepCloneable {
    private QueryBuilder subquery;
    private TableRef nested;
    private JoinClause join;

    public TableRef(String catalog, String schema, String name, String alias) {
        super(catalog, schema, name, alias);
    }

    /** Collects the parts of a table reference; {@link #build()} makes it. */
    public static class Builder extends ItemDescriptor.Builder {
        /**
         * The builder keeps its own copies because the withX methods change these fields, and
         * build() reads only them.
         */
        private String catalog;
        private String schema;
        private String name;
        private String alias;

        Builder(String catalog, String schema, String name) {
            super(catalog, schema, name);
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }

        @Override
        public Builder withCatalog(String catalog) {
            this.catalog = catalog;
            return this;
        }

        @Override
        public Builder withSchema(String schema) {
            this.schema = schema;
            return this;
        }

        @Override
        public Builder withTable(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder withAlias(String alias) {
            this.alias = alias;
            return this;
        }

        @Override
        public Builder alias(String alias) {
            return withAlias(alias);
        }

        @Override
        public TableRef build() {
            return new TableRef(catalog, schema, name, alias);
        }
    }

    /** A table reference of the given catalog, schema and name (each may be null). */
    public static Builder of(String catalog, String schema, String name) {
        return new Builder(catalog, schema, name);
    }

    /** The catalog, schema, name and alias of the table, without subquery or joins. */
    public ItemDescriptor getDescriptor() {
        // The result drops the subquery, the nested reference and the join.
        return new ItemDescriptor(catalog, schema, name, alias);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The SELECT of a derived table, or null for a named table. */
    public QueryBuilder getSubquery() {
        return subquery;
    }

    public void setSubquery(QueryBuilder subquery) {
        this.subquery = subquery;
    }

    /** The table reference inside parentheses, or null. */
    public TableRef getNested() {
        return nested;
    }

    public void setNested(TableRef nested) {
        this.nested = nested;
    }

    /** The join to the next table, or null. */
    public JoinClause getJoin() {
        return join;
    }

    public void setJoin(JoinClause join) {
        this.join = join;
    }

    public boolean hasJoin() {
        return join != null;
    }

    /** Visits this table (or derived table), the nested reference and the joined tables. */
    public void process(ScriptVisitor visitor) throws Exception {
        // A derived table is visited as a view and then its query is walked. It is not also
        // visited as a table.
        if (subquery != null) {
            visitor.visitView(subquery);
            subquery.process(visitor);
        } else {
            visitor.visitTable(this);
        }
        // Order: this table, then the nested reference, then the joins.
        if (nested != null) {
            nested.process(visitor);
        }
        if (join != null) {
            join.process(visitor);
        }
    }

    @Override
    public Object clone() {
        TableRef copy = new TableRef(catalog, schema, name, alias);
        // Deep copy: the subquery, the nested reference and the join are cloned, so changing the
        // copy's parts leaves the original's alone.
        copy.subquery = subquery == null ? null : (QueryBuilder) subquery.clone();
        copy.nested = nested == null ? null : (TableRef) nested.clone();
        copy.join = join == null ? null : (JoinClause) join.clone();
        return copy;
    }

    @Override
    public String toString() {
        if (subquery != null) {
            return "(" + subquery + ")" + (hasAlias() ? " AS " + alias : "");
        }
        // A nested reference prints in parentheses without an alias.
        if (nested != null) {
            return "(" + nested + ")";
        }
        // The join is never part of the text.
        return super.toString();
    }
}
