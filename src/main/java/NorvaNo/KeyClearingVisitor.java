package NorvaNo;

import java.util.List;

/**
 * Clears the catalog part of the qualifiers of a statement's column references
 * (cat.schema.table.col becomes schema.table.col), so that columns match their tables whatever
 * catalog the statement names. Each column is then handed to the next visitor, if any. What fails
 * goes to the error list.
 */
final class KeyClearingVisitor implements ScriptVisitor {
    private final ScriptVisitor next;
    private final List<Exception> errors;
    /**
     * This flag is reset at each visit, so one visitor must not serve two clauses at once.
     */
    private boolean changed;

    KeyClearingVisitor(ScriptVisitor next, List<Exception> errors) {
        this.next = next;
        this.errors = errors;
    }

    /** Clears the qualifiers in the clause and tells the result whether any changed. */
    public void visit(ClauseBase clause, QueryContext context, RewriteResult result) {
        changed = false;
        try {
            // A failure is recorded, not thrown. Qualifiers already cleared before it still count
            // as changed.
            clause.process(this);
        } catch (Exception e) {
            errors.add(e);
        }
        if (changed && result != null) {
            // The result keeps the distinctness it had.
            result.update(clause, true, result.isDistinct());
        }
    }

    @Override
    public void visitColumn(ColumnRef column) throws Exception {
        String qualifier = column.getTable();
        // Only a qualifier with a catalog loses its first part. "schema.table" is kept whole.
        if (qualifier != null && ItemDescriptor.parse(qualifier).getCatalog() != null) {
            // firstDot skips dots inside quotes: "[my.cat].s.t" becomes "s.t".
            column.setTable(qualifier.substring(firstDot(qualifier) + 1));
            changed = true;
        }
        if (next != null) {
            next.visitColumn(column);
        }
    }

    /** The position of the first dot outside quotes ([], "" or ``). */
    private static int firstDot(String text) {
        char close = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes only the matching closing character counts. Doubled quotes are not
            // treated as escapes.
            if (close != 0) {
                if (c == close) {
                    close = 0;
                }
            } else if (c == '[') {
                close = ']';
            } else if (c == '"' || c == '`') {
                close = c;
            } else if (c == '.') {
                return i;
            }
        }
        return -1;
    }
}
