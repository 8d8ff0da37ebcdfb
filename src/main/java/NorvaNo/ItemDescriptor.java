package NorvaNo;

/**
 * A reference to a table or procedure: catalog, schema, name and an optional alias, as a
 * statement names it (for example [REST].[REST].[people] AS p). Built with {@link #builder(String)}
 * and its variants, or read from dotted text with {@link #parse(String)}.
 */
public class ItemDescriptor {
    protected String catalog;
    protected String schema;
    protected String name;
    protected String alias;

    public ItemDescriptor(String catalog, String schema, String name, String alias) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
    }

    /** Collects the parts of a reference; {@link #build()} makes it. */
    public static class Builder {
        private String catalog;
        private String schema;
        private String name;
        private String alias;

        /**
         * Package-private: outside code starts from builder, named or of.
         */
        Builder(String catalog, String schema, String name) {
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }

        public Builder withCatalog(String catalog) {
            this.catalog = catalog;
            return this;
        }

        public Builder withSchema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder withTable(String name) {
            this.name = name;
            return this;
        }

        public Builder withAlias(String alias) {
            this.alias = alias;
            return this;
        }

        /** Same as {@link #withAlias(String)}. */
        public Builder alias(String alias) {
            return withAlias(alias);
        }

        /**
         * Each call makes a new descriptor, so one builder can make several.
         */
        public ItemDescriptor build() {
            return new ItemDescriptor(catalog, schema, name, alias);
        }

        /** The reference as a table of a FROM clause. */
        public TableRef asSource() {
            ItemDescriptor d = build();
            // The TableRef takes the same four parts as the descriptor.
            return new TableRef(d.getCatalog(), d.getSchema(), d.getName(), d.getAlias());
        }
    }

    /** A reference to a table of the given name, without catalog or schema. */
    public static Builder builder(String name) {
        return new Builder(null, null, name);
    }

    public static Builder builder(String catalog, String schema, String name) {
        return new Builder(catalog, schema, name);
    }

    /** Same as {@link #builder(String)}. */
    public static Builder named(String name) {
        return builder(name);
    }

    /** Same as {@link #builder(String)}. */
    public static Builder of(String name) {
        return builder(name);
    }

    /** Same as {@link #builder(String, String, String)}. */
    public static Builder of(String catalog, String schema, String name) {
        return builder(catalog, schema, name);
    }

    /** A reference to a table of the given name. */
    public static ItemDescriptor fromName(String name) {
        return new ItemDescriptor(null, null, name, null);
    }

    /** A reference with the given schema, catalog and name (in that order of arguments). */
    public static ItemDescriptor qualify(String schema, String catalog, String name) {
        return new ItemDescriptor(catalog, schema, name, null);
    }

    /**
     * Reads dotted text: "name", "schema.name" or "catalog.schema.name"; parts may be quoted with
     * [], "" or ``, and a dot inside quotes belongs to the part.
     */
    public static ItemDescriptor parse(String text) {
        if (text == null) {
            // Null text gives a reference whose name is null.
            return fromName(null);
        }
        java.util.List<String> parts = new java.util.ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        char close = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (close != 0) {
                if (c == close) {
                    // Inside quotes a doubled closing character is literal: [a]]b] gives a]b and
                    // "x""y" gives x"y.
                    if (i + 1 < text.length() && text.charAt(i + 1) == close) {
                        cur.append(c);
                        i++;
                    } else {
                        close = 0;
                    }
                } else {
                    cur.append(c);
                }
            } else if (c == '[') {
                close = ']';
            } else if (c == '"' || c == '`') {
                close = c;
            } else if (c == '.') {
                // Each part is trimmed, quoted content too: [ a ] gives a.
                parts.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // An unclosed quote runs to the end of the text, all of it going to the last part.
        parts.add(cur.toString().trim());
        // Only the last three parts count: a.b.c.d gives catalog b, schema c, name d. An empty
        // schema or catalog becomes null ("a..b" has no schema); an empty name stays "".
        int n = parts.size();
        String name = parts.get(n - 1);
        String schema = n >= 2 ? emptyToNull(parts.get(n - 2)) : null;
        String catalog = n >= 3 ? emptyToNull(parts.get(n - 3)) : null;
        return new ItemDescriptor(catalog, schema, name, null);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public String getCatalog() { return catalog; }

    public String getSchema() { return schema; }

    public String getName() { return name; }

    /** Same as {@link #getName()}. */
    public String getTable() { return name; }

    /** Same as {@link #getName()}. */
    public String getTableName() { return name; }

    public String getAlias() { return alias; }

    public boolean hasAlias() {
        // An empty alias counts as none, for the display name and toString too.
        return alias != null && !alias.isEmpty();
    }

    /** The alias when there is one, else the name. */
    public String getDisplayName() {
        return hasAlias() ? alias : name;
    }

    /** catalog.schema.name with the parts that are set. */
    public String getQualifiedName() {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) {
            sb.append(catalog).append('.');
        }
        if (schema != null && !schema.isEmpty()) {
            sb.append(schema).append('.');
        }
        // The name is always appended, even when null or empty; only catalog and schema are left
        // out when unset.
        sb.append(name);
        return sb.toString();
    }

    /**
     * The qualified name with each part in the given quote character (a doubled quote inside);
     * '[' quotes with brackets.
     */
    public String quotedName(char quote) {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) {
            sb.append(quote(catalog, quote)).append('.');
        }
        if (schema != null && !schema.isEmpty()) {
            sb.append(quote(schema, quote)).append('.');
        }
        sb.append(quote(name, quote));
        return sb.toString();
    }

    private static String quote(String part, char quote) {
        char close = quote == '[' ? ']' : quote;
        // The closing character is doubled, the reverse of parse: quote '[' on a]b gives [a]]b]. A
        // null part becomes an empty quoted part.
        String p = part == null ? "" : part.replace(String.valueOf(close), String.valueOf(close) + close);
        return quote + p + close;
    }

    @Override
    public String toString() {
        // The alias is appended unquoted.
        return getQualifiedName() + (hasAlias() ? " AS " + alias : "");
    }
}
