/*
 * Turns a token stream into statement and expression nodes, and writes query nodes back as SQL
 * text. parseStatement peeks at the first word, then either hands the parser to a statement
 * class's constructor or reads the statement here. The expression readers call one another from
 * loosest to tightest binding. Each one peeks with readRecord and consumes with readNext, or with
 * setSort, which is given the token text that must come next. The methods share only the Parser's
 * position, so every reader leaves the stream just after what it read. The walkers (childrenOf,
 * collectParameters, collectJoins, allTables) and the writers (toSql and its helpers) work on the
 * finished tree.
 */
package NorvaNo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SQL parser: recursive descent over a {@link Parser} token stream. {@link #parseStatement}
 * reads a whole statement; the other parse methods read the parts the statement classes are made
 * of. Every syntax error is an exception whose message names the position in the text.
 *
 * <p>Expressions, from loosest to tightest: OR; AND; NOT; comparisons (= == <> != < <= > >= <=>,
 * [NOT] LIKE, [NOT] IN (list | SELECT), [NOT] BETWEEN .. AND .., IS [NOT] NULL|TRUE|FALSE,
 * IS [NOT] DISTINCT FROM, EXISTS (SELECT)); + - ||; * / %; unary - +; then literals, ? and @name
 * parameters, columns ([catalog.][schema.]table.column), function calls, CASE, CAST, (expression),
 * (SELECT ...) and the JDBC escapes {fn ...}, {d '...'}, {t '...'}, {ts '...'}.
 *
 * <p>Also holds the helpers the statement nodes share: walking children, collecting joins and
 * writing nodes back as SQL text.
 */
public final class ParserUtils {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ParserUtils() {
    }

    /** Words that end an expression or a select item, so they are never taken as an alias. */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH",
            "UNION", "EXCEPT", "INTERSECT", "ALL", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL",
            "OUTER", "CROSS", "AND", "OR", "NOT", "IN", "IS", "LIKE", "BETWEEN", "NULL", "INTO", "VALUES",
            "SET", "INSERT", "UPDATE", "DELETE", "CASE", "WHEN", "THEN", "ELSE", "END", "DISTINCT", "ASC",
            "DESC", "TOP", "WITH", "NULLS", "EXISTS", "ESCAPE", "USING", "ROWS", "ROW", "ONLY", "MERGE",
            "EXEC", "EXECUTE", "CALL", "CREATE", "DROP", "ALTER", "TABLE"));

    /** True when the word is one of the SQL words that cannot be an alias. */
    public static boolean isReserved(String word) {
        // A null word counts as not reserved rather than causing an error.
        return word != null && RESERVED.contains(word.toUpperCase());
    }

    // ------------------------------------------------------------------ statements

    /**
     * Reads a whole statement (an optional ; may end it).
     *
     * @throws Exception for a syntax error, naming its position.
     */
    public static ClauseBase parseStatement(Parser parser, ScriptContext context) throws Exception {
        // readRecord only peeks, so the first word stays in the stream. The statement classes and
        // readers below therefore see their own keyword; parseSelect, for instance, takes SELECT
        // through setSort.
        Token first = parser.readRecord();
        if (first.isEmpty()) {
            throw parser.error("Empty statement.");
        }
        // A leading { opens a JDBC call escape such as {call p(?)} or {? = call p(?)}.
        if (first.equals(Token.ESC_INITIATOR)) {
            return parseCallEscape(parser, context);
        }
        // Only an unquoted identifier can be a keyword. A quoted or non-word first token maps to
        // the empty word and falls to the default branch, where only ( is accepted.
        String word = first.type == TokenType.Identifier && !first.quoted ? first.text.toUpperCase() : "";
        ClauseBase statement;
        switch (word) {
            case "SELECT":
                // The whole union is built before parseTail runs, so anything after the last
                // branch must be a ; or nothing.
                statement = parseUnion(parser, context, parseSelect(parser, context));
                parseTail(statement, parser);
                return statement;
            case "INSERT":
                return new InsertStatement(parser, context);
            case "UPSERT":
                return new UpsertOperation(parser, context);
            case "UPDATE":
                return new UpdateStatement(parser, context);
            case "DELETE":
                return new DeleteStatement(parser, context);
            case "MERGE":
                return new MergeStatement(parser, context);
            case "EXEC":
            case "EXECUTE":
                return parseExec(parser, context);
            case "CALL":
                statement = parseCall(parser, context);
                parseTail(statement, parser);
                return statement;
            case "CREATE":
                // lookAhead counts from the current token, so CREATE LOCAL VIEW is recognised
                // while CREATE is still unread.
                if (parser.lookAhead(1).matchesText("LOCAL") && parser.lookAhead(2).matchesText("VIEW")) {
                    return new LocalViewDefinition(parser, context);
                }
                // For example, CREATE TEMPORARY TABLE passes isCreateTable, while CREATE INDEX
                // fails it and is rejected here.
                if (!isCreateTable(parser)) {
                    throw parser.error("Only CREATE TABLE is supported.");
                }
                statement = new CreateTableStatement(parser, context);
                parseTail(statement, parser);
                return statement;
            case "DROP":
                return new DropTableStatement(parser, context);
            case "ALTER":
                if (parser.lookAhead(1).matchesText("LOCAL") && parser.lookAhead(2).matchesText("VIEW")) {
                    return new LocalViewDefinition(parser, context);
                }
                return new AlterTableStatement(parser, context);
            case "CACHE":
                // isCacheQuery chooses between the two CACHE forms before anything is consumed.
                return ReplicateStatement.isCacheQuery(parser) ? new ReplicateStatement(parser, context) : new CacheClause(parser, context);
            case "REPLICATE":
                return new ReplicateStatement(parser, context);
            case "NATIVEEXECUTE":
                return new NativeStatement(parser, context);
            case "SHOW":
                return new QueryResponse(parser, context);
            default:
                // A statement that opens with ( is a parenthesized query, for example (SELECT a
                // FROM t) UNION SELECT b FROM u.
                if (first.equals(Token.OPEN_PAREN)) {
                    statement = parseUnion(parser, context, parseSubquery(parser, context));
                    parseTail(statement, parser);
                    return statement;
                }
                throw parser.error(ExceptionHelper.format("Unexpected token at the start of the statement: '{0}'.", first.text));
        }
    }

    /**
     * Scans the identifiers after CREATE until it finds TABLE. CREATE TEMPORARY TABLE gives true.
     * A non-identifier such as ( gives false, and so does the empty token at the end, which is
     * what ends the loop.
     */
    private static boolean isCreateTable(Parser parser) {
        for (int i = 1; ; i++) {
            Token t = parser.lookAhead(i);
            if (t.isEmpty() || t.type != TokenType.Identifier) {
                return false;
            }
            if (t.matchesText("TABLE")) {
                return true;
            }
        }
    }

    /**
     * Checks that nothing but an optional ; follows the statement.
     *
     * @throws Exception naming the first token left over.
     */
    public static void parseTail(ClauseBase statement, Parser parser) throws Exception {
        // At most one ; is accepted. In SELECT 1;; the second ; remains, fails the isEnd check and
        // is named in the error.
        if (parser.readRecord().type == TokenType.Semicolon) {
            parser.readNext();
        }
        if (!parser.isEnd()) {
            // The token is consumed before the error is raised so that the message can name it.
            Token t = parser.readNext();
            throw parser.error(ExceptionHelper.format("Syntax error near [{0}].", t.text));
        }
    }

    /**
     * Reads a SELECT statement from its SELECT keyword to the end of its ORDER BY and row window;
     * what follows is left in the stream.
     */
    public static QueryBuilder parseSelect(Parser parser, ScriptContext context) throws Exception {
        QueryBuilder q = new QueryBuilder(context);
        // Takes the SELECT keyword that parseStatement or parseSubquery only peeked at.
        parser.setSort("SELECT");
        // DISTINCT and ALL exclude each other. ALL is read and dropped because it changes nothing.
        if (isWord(parser.readRecord(), "DISTINCT")) {
            parser.readNext();
            q.setDistinct(true);
        } else if (isWord(parser.readRecord(), "ALL")) {
            parser.readNext();
        }
        // TOP (expr) allows a full expression, but a bare TOP takes only a primary: TOP 5 a reads
        // 5 and leaves a for the select list. The limit goes into the same field that LIMIT and
        // FETCH use, so parseRowWindow can overwrite it.
        if (isWord(parser.readRecord(), "TOP")) {
            parser.readNext();
            if (parser.readRecord().equals(Token.OPEN_PAREN)) {
                parser.readNext();
                q.setLimit(parseExpression(parser, q));
                parser.setSort(")");
            } else {
                q.setLimit(parsePrimary(parser, q));
            }
        }
        CloneableList<ColumnRef> columns = new CloneableList<ColumnRef>();
        // At least one item is read, and each comma asks for one more. A trailing comma before
        // FROM therefore fails, because FROM is reserved.
        do {
            columns.add(parseSelectItem(parser, q));
        } while (skipComma(parser));
        q.setColumns(columns);

        // SELECT ... INTO comes before FROM. The target is a bare table name with no alias.
        if (isWord(parser.readRecord(), "INTO")) {
            parser.readNext();
            q.setInto(parseTableRef(parser, context));
        }
        if (isWord(parser.readRecord(), "FROM")) {
            parser.readNext();
            q.setTables(parseTableList(parser, q));
        }
        // parseWhereCondition returns null when no WHERE follows, so setWhere always runs.
        q.setWhere(parseWhereCondition(parser, q));
        if (isWord(parser.readRecord(), "GROUP")) {
            parser.readNext();
            // Takes the BY that must follow GROUP.
            parser.setSort("BY");
            CloneableList<AbstractQueryNode> groupBy = new CloneableList<AbstractQueryNode>();
            do {
                groupBy.add(parseExpression(parser, q));
            } while (skipComma(parser));
            q.setGroupBy(groupBy);
        }
        if (isWord(parser.readRecord(), "HAVING")) {
            parser.readNext();
            // HAVING goes through toCondition, so a bare value x becomes x IS TRUE.
            q.setHaving(toCondition(parseExpression(parser, q)));
        }
        if (isWord(parser.readRecord(), "ORDER")) {
            parser.readNext();
            parser.setSort("BY");
            CloneableList<OrderByItem> orderBy = new CloneableList<OrderByItem>();
            do {
                AbstractQueryNode e = parseExpression(parser, q);
                boolean desc = false;
                if (isWord(parser.readRecord(), "DESC")) {
                    parser.readNext();
                    desc = true;
                } else if (isWord(parser.readRecord(), "ASC")) {
                    parser.readNext();
                }
                OrderByItem item = new OrderByItem(e, desc);
                // setNullsFirst is called only when NULLS appears, and any word other than FIRST
                // or LAST after it is an error.
                if (isWord(parser.readRecord(), "NULLS")) {
                    parser.readNext();
                    Token which = parser.readNext();
                    if (which.matchesText("FIRST")) {
                        item.setNullsFirst(Boolean.TRUE);
                    } else if (which.matchesText("LAST")) {
                        item.setNullsFirst(Boolean.FALSE);
                    } else {
                        throw parser.error(ExceptionHelper.format("Expected FIRST or LAST but found '{0}'.", which.text));
                    }
                }
                orderBy.add(item);
            } while (skipComma(parser));
            q.setOrderBy(orderBy);
        }
        // The row window follows ORDER BY. parseUnion may later move both from the last branch to
        // the union.
        parseRowWindow(parser, q);
        return q;
    }

    /** LIMIT n [OFFSET m], LIMIT m, n, OFFSET m [ROWS] [FETCH FIRST|NEXT n ROW|ROWS ONLY]. */
    private static void parseRowWindow(Parser parser, QueryBuilder q) throws Exception {
        // LIMIT a, b is the offset-first form: LIMIT 10, 20 gives offset 10 and limit 20, while
        // LIMIT 20 sets only the limit. parseAdditive reads below the comparison level, so LIMIT 5
        // + 1 reads the whole sum.
        if (isWord(parser.readRecord(), "LIMIT")) {
            parser.readNext();
            AbstractQueryNode first = parseAdditive(parser, q);
            if (skipComma(parser)) {
                q.setOffset(first);
                q.setLimit(parseAdditive(parser, q));
            } else {
                q.setLimit(first);
            }
        }
        // A later OFFSET replaces any offset set by LIMIT a, b, and the ROW or ROWS word after it
        // is optional.
        if (isWord(parser.readRecord(), "OFFSET")) {
            parser.readNext();
            q.setOffset(parseAdditive(parser, q));
            if (isWord(parser.readRecord(), "ROWS") || isWord(parser.readRecord(), "ROW")) {
                parser.readNext();
            }
        }
        // FETCH FIRST n ROWS ONLY also writes the limit, replacing one set by TOP or LIMIT.
        // setSort requires the closing ONLY.
        if (isWord(parser.readRecord(), "FETCH")) {
            parser.readNext();
            Token which = parser.readNext();
            if (!which.matchesText("FIRST") && !which.matchesText("NEXT")) {
                throw parser.error(ExceptionHelper.format("Expected FIRST or NEXT but found '{0}'.", which.text));
            }
            q.setLimit(parseAdditive(parser, q));
            Token rows = parser.readNext();
            if (!rows.matchesText("ROWS") && !rows.matchesText("ROW")) {
                throw parser.error(ExceptionHelper.format("Expected ROWS but found '{0}'.", rows.text));
            }
            parser.setSort("ONLY");
        }
    }

    /**
     * Reads the UNION [ALL] queries that follow a query (each SELECT ... or (SELECT ...)). The
     * ORDER BY and row window read with the last query, when it is not in parentheses and has no
     * TOP, belong to the whole union.
     */
    static QueryBuilder parseUnion(Parser parser, ScriptContext context, QueryBuilder first) throws Exception {
        // Unions fold to the left: A UNION B UNION ALL C gives Union(Union(A, B), C). Each node is
        // marked distinct unless ALL was given.
        QueryBuilder q = first;
        while (isWord(parser.readRecord(), "UNION")) {
            parser.readNext();
            boolean all = isWord(parser.readRecord(), "ALL");
            if (all) {
                parser.readNext();
            }
            // bare means the branch is not in parentheses. Its trailing ORDER BY and row window
            // were then written for the whole union.
            boolean bare = !parser.readRecord().equals(Token.OPEN_PAREN);
            // The current token is SELECT, so TOP is looked for right after it, or after one word
            // such as DISTINCT. A branch with TOP keeps its own limit and offset, but its ORDER BY
            // still moves to the union.
            boolean top = isWord(parser.lookAhead(1), "TOP") || isWord(parser.lookAhead(2), "TOP");
            QueryBuilder next = parseSubquery(parser, context);
            UnionStatement u = new UnionStatement(context, q, next, !all);
            if (bare) {
                // The moved values are cleared on the branch so they do not apply twice.
                // writeBranch reverses this by bracketing any branch that still owns an ORDER BY
                // or row window.
                u.setOrderBy(next.getOrderBy());
                next.setOrderBy(null);
                if (!top) {
                    u.setLimit(next.getLimitExpression());
                    u.setOffset(next.getOffsetExpression());
                    next.setLimit(null);
                    next.setOffset(null);
                }
            }
            q = u;
        }
        return q;
    }

    /**
     * Reads a SELECT used inside another statement: SELECT ... or (SELECT ...).
     */
    public static QueryBuilder parseSubquery(Parser parser, ScriptContext context) throws Exception {
        // Nested parentheses recurse. ((SELECT 1)) opens two levels and closes each with setSort
        // as the recursion unwinds.
        if (parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            QueryBuilder q = parseSubquery(parser, context);
            parser.setSort(")");
            return q;
        }
        return parseSelect(parser, context);
    }

    /**
     * Three forms are read: *, qualifier.* and expression [alias].
     */
    private static ColumnRef parseSelectItem(Parser parser, ClauseBase statement) throws Exception {
        Token t = parser.readRecord();
        if (t.equals(Token.STAR)) {
            parser.readNext();
            return new Wildcard();
        }
        if (t.type == TokenType.Identifier && !t.isEmpty()) {
            // Saves the position so that the search for qualifier.* can be rewound. For t.* the
            // loop returns Wildcard("t"), and for s.t.* it returns Wildcard("s.t"). For t.col no
            // star follows, so the position is restored and t.col is read again as an expression.
            int pos = parser.getRowCount();
            StringBuilder qualifier = new StringBuilder();
            while (parser.readRecord().type == TokenType.Identifier && parser.lookAhead(1).equals(Token.DOT)) {
                if (qualifier.length() > 0) {
                    qualifier.append('.');
                }
                qualifier.append(parser.readNext().text);
                parser.readNext();
                if (parser.readRecord().equals(Token.STAR)) {
                    parser.readNext();
                    return new Wildcard(qualifier.toString());
                }
            }
            parser.setPosition(pos);
        }
        // A plain column node becomes the item itself and keeps its qualifier and name. Anything
        // else, such as a function or a literal, is wrapped in a nameless item.
        AbstractQueryNode e = parseExpression(parser, statement);
        String alias = parseAlias(parser);
        ColumnRef item;
        if (e instanceof ColumnRef && !(e instanceof Wildcard)) {
            item = (ColumnRef) e;
        } else {
            item = new ColumnRef(null, null, e);
        }
        if (alias != null) {
            item.setAlias(alias);
        }
        return item;
    }

    /** [AS] alias, where an alias without AS must not be a reserved word; null when none. */
    private static String parseAlias(Parser parser) throws Exception {
        Token t = parser.readRecord();
        // A quoted AS is taken as an alias itself, not as the keyword.
        if (t.matchesText("AS") && !t.quoted) {
            parser.readNext();
            Token alias = parser.readNext();
            // The reserved-word test does not apply after AS. A string token also serves as an
            // alias, as in AS 'total'.
            if (alias.isEmpty() || (alias.type != TokenType.Identifier && alias.type != TokenType.String)) {
                throw parser.error("Expected an alias after AS.");
            }
            return alias.text;
        }
        // Without AS, only a quoted identifier, a non-reserved word or a string is taken. In
        // SELECT a b FROM t the b is the alias. In SELECT a FROM t the word FROM is reserved, so
        // null is returned and nothing is read.
        if ((t.type == TokenType.Identifier && !t.isEmpty() && (t.quoted || !isReserved(t.text)))
                || t.type == TokenType.String) {
            parser.readNext();
            return t.text;
        }
        return null;
    }

    // ------------------------------------------------------------------ FROM

    /** The comma-separated tables of a FROM clause, each with its joins. */
    private static CloneableList<TableRef> parseTableList(Parser parser, ClauseBase statement) throws Exception {
        // Each item keeps its own join chain, and the list itself records no join between items.
        CloneableList<TableRef> tables = new CloneableList<TableRef>();
        do {
            tables.add(parseFromItem(parser, statement));
        } while (skipComma(parser));
        return tables;
    }

    /** A table (or derived table) with its chain of joins. */
    private static TableRef parseFromItem(Parser parser, ClauseBase statement) throws Exception {
        // Joins form a linked chain over the tables. a JOIN b ON x LEFT JOIN c ON y sets a's join
        // to (INNER, b, x) and b's join to (LEFT, c, y). The first table is returned and stands
        // for the whole chain.
        TableRef first = parseTablePrimary(parser, statement);
        TableRef last = first;
        while (true) {
            JoinClause.Type type = parseJoinType(parser);
            if (type == null) {
                return first;
            }
            TableRef next = parseTablePrimary(parser, statement);
            SqlCondition on = null;
            // CROSS JOIN reads no ON and keeps a null condition. Every other join type requires
            // ON, which setSort takes.
            if (type != JoinClause.Type.CROSS) {
                parser.setSort("ON");
                on = toCondition(parseExpression(parser, statement));
            }
            // Walks to the table at the end of the chain before appending, so the new join never
            // replaces an existing one.
            while (last.getJoin() != null) {
                last = last.getJoin().getTable();
            }
            last.setJoin(new JoinClause(type, next, on));
            last = next;
        }
    }

    /** Reads the words of a join up to JOIN; null (nothing read) when no join follows. */
    private static JoinClause.Type parseJoinType(Parser parser) throws Exception {
        // Nothing is consumed when no join word follows, so the caller sees that token again, for
        // example a comma or WHERE.
        Token t = parser.readRecord();
        JoinClause.Type type;
        // A bare JOIN is an inner join and is consumed here, because no further join words can
        // follow it.
        if (isWord(t, "JOIN")) {
            parser.readNext();
            return JoinClause.Type.INNER;
        } else if (isWord(t, "INNER")) {
            type = JoinClause.Type.INNER;
        } else if (isWord(t, "LEFT")) {
            type = JoinClause.Type.LEFT;
        } else if (isWord(t, "RIGHT")) {
            type = JoinClause.Type.RIGHT;
        } else if (isWord(t, "FULL")) {
            type = JoinClause.Type.FULL;
        } else if (isWord(t, "CROSS")) {
            type = JoinClause.Type.CROSS;
        } else {
            return null;
        }
        parser.readNext();
        // OUTER is optional after any of these words, and setSort then requires JOIN itself.
        if (isWord(parser.readRecord(), "OUTER")) {
            parser.readNext();
        }
        parser.setSort("JOIN");
        return type;
    }

    private static TableRef parseTablePrimary(Parser parser, ClauseBase statement) throws Exception {
        Token t = parser.readRecord();
        // ( starts either a derived table, when SELECT or another ( follows, or a bracketed join
        // group such as (a JOIN b ON x).
        if (t.equals(Token.OPEN_PAREN)) {
            parser.readNext();
            TableRef ref;
            if (isWord(parser.readRecord(), "SELECT") || parser.readRecord().equals(Token.OPEN_PAREN)) {
                QueryBuilder sub = parseSubquery(parser, statement.getScriptContext());
                parser.setSort(")");
                String alias = parseAlias(parser);
                // A derived table has no name of its own, so its alias serves as both name and
                // alias. With no alias, both are null.
                ref = new TableRef(null, null, alias, alias);
                ref.setSubquery(sub);
                return ref;
            }
            // The group's first table lends its name and alias to the wrapper, and the inner chain
            // hangs under setNested. No alias is read after the closing ).
            TableRef inner = parseFromItem(parser, statement);
            parser.setSort(")");
            ref = new TableRef(null, null, inner.getName(), inner.getAlias());
            ref.setNested(inner);
            return ref;
        }
        if (t.isEmpty()) {
            throw parser.error("Expected table name but statement ended prematurely.");
        }
        TableRef ref = parseTableRef(parser, statement.getScriptContext());
        String alias = parseAlias(parser);
        if (alias != null) {
            ref.setAlias(alias);
        }
        // Only WITH followed by ( is treated as a hint. A WITH that starts anything else is left
        // in the stream.
        if (isWord(parser.readRecord(), "WITH") && parser.lookAhead(1).equals(Token.OPEN_PAREN)) {
            // table hints such as WITH (NOLOCK) do not change the result
            parser.readNext();
            skipParenthesized(parser);
        }
        return ref;
    }

    /**
     * Reads a table name: [catalog.][schema.]name, the parts quoted or not. The alias is not read.
     */
    public static TableRef parseTableRef(Parser parser, ScriptContext context) throws Exception {
        List<String> parts = new ArrayList<String>();
        // The first part may be a string token as well as an identifier, but every later part must
        // be an identifier.
        Token t = parser.readNext();
        if (t.isEmpty()) {
            throw parser.error("Expected table name but statement ended prematurely.");
        }
        if (t.type != TokenType.Identifier && t.type != TokenType.String) {
            throw parser.error(ExceptionHelper.format("Expected table name but found '{0}'.", t.text));
        }
        parts.add(t.text);
        while (parser.readRecord().equals(Token.DOT)) {
            parser.readNext();
            Token part = parser.readNext();
            if (part.type != TokenType.Identifier || part.isEmpty()) {
                throw parser.error(ExceptionHelper.format("Expected a name after '.' but found '{0}'.", part.text));
            }
            parts.add(part.text);
        }
        // Parts fill from the right: t gives name t, s.t adds schema s, and c.s.t adds catalog c.
        // A fourth part is an error.
        if (parts.size() > 3) {
            throw parser.error(ExceptionHelper.format("Too many parts in the table name [{0}].", String.join(".", parts)));
        }
        int n = parts.size();
        return new TableRef(n >= 3 ? parts.get(n - 3) : null, n >= 2 ? parts.get(n - 2) : null, parts.get(n - 1), null);
    }

    /** The extra FROM clause of DELETE and UPDATE, when the next word is FROM; else null. */
    public static FromClause parseFromClause(Parser parser, ClauseBase statement) throws Exception {
        // Nothing is consumed when FROM does not follow.
        if (!isWord(parser.readRecord(), "FROM")) {
            return null;
        }
        parser.readNext();
        return new FromClause(parseTableList(parser, statement));
    }

    /** The condition after WHERE, when the next word is WHERE; else null. */
    public static SqlCondition parseWhereCondition(Parser parser, ClauseBase statement) throws Exception {
        if (!isWord(parser.readRecord(), "WHERE")) {
            return null;
        }
        parser.readNext();
        return toCondition(parseExpression(parser, statement));
    }

    // ------------------------------------------------------------------ DML

    /** INSERT|UPSERT [INTO] table [(columns)] VALUES (...)[, (...)] | SELECT ... */
    static void parseInsert(Parser parser, InsertStatement s) throws Exception {
        // Consumes the INSERT or UPSERT keyword that parseStatement only peeked at. INTO is
        // optional.
        parser.readNext();
        if (isWord(parser.readRecord(), "INTO")) {
            parser.readNext();
        }
        s.setTable(parseTableRef(parser, s.getScriptContext()));
        CloneableList<ColumnRef> columns = new CloneableList<ColumnRef>();
        // ( followed by SELECT is the source query, not a column list, so INSERT INTO t (SELECT
        // ...) has no list.
        if (parser.readRecord().equals(Token.OPEN_PAREN) && !isWord(parser.lookAhead(1), "SELECT")) {
            parser.readNext();
            do {
                columns.add(parseColumnRef(parser));
            } while (skipComma(parser));
            parser.setSort(")");
        }
        if (isWord(parser.readRecord(), "VALUES")) {
            parser.readNext();
            do {
                // Each row must open with (. Rows repeat as long as a comma follows the closing ).
                parser.setSort("(");
                CloneableList<AbstractQueryNode> row = new CloneableList<AbstractQueryNode>();
                do {
                    row.add(parseExpression(parser, s));
                } while (skipComma(parser));
                parser.setSort(")");
                // With a column list, every row must have the same number of values as there are
                // columns. Without a list, rows are not compared with one another.
                if (!columns.isEmpty() && row.size() != columns.size()) {
                    throw parser.error("VALUES clause does not match with columns list.");
                }
                s.getRows().add(row);
            } while (skipComma(parser));
            // The do loop runs at least once, so the first row exists. Without a column list,
            // INSERT INTO t VALUES (1, 2) gets two nameless columns carrying 1 and 2 from the
            // first row. With a list and a single row, each named column also carries its value.
            // With several rows, the values stay only in the rows.
            CloneableList<AbstractQueryNode> first = s.getRows().get(0);
            if (columns.isEmpty()) {
                for (int i = 0; i < first.size(); i++) {
                    columns.add(new ColumnRef(null, first.get(i)));
                }
            } else if (s.getRows().size() == 1) {
                for (int i = 0; i < columns.size(); i++) {
                    columns.get(i).setExpression(first.get(i));
                }
            }
        } else if (isWord(parser.readRecord(), "SELECT") || parser.readRecord().equals(Token.OPEN_PAREN)) {
            s.setSelect(parseSubquery(parser, s.getScriptContext()));
        } else {
            // The token is consumed so the error can name it. At the end of input, the empty token
            // gives the premature-end message instead.
            Token t = parser.readNext();
            throw parser.error(t.isEmpty() ? "Expected VALUES or SELECT but statement ended prematurely."
                    : ExceptionHelper.format("Expected VALUES or SELECT but found '{0}'.", t.text));
        }
        // Columns are set only after the source is read, because the VALUES branch may have filled
        // them from the first row.
        s.setColumns(columns);
        parseTail(s, parser);
    }

    /** UPDATE table [[AS] alias] SET column = value, ... [FROM ...] [WHERE ...] */
    static void parseUpdate(Parser parser, UpdateStatement s) throws Exception {
        // Takes UPDATE itself. The alias is read only when SET does not follow the name directly,
        // so UPDATE t SET ... has no alias and UPDATE t x SET ... has alias x.
        parser.setSort("UPDATE");
        TableRef target = parseTableRef(parser, s.getScriptContext());
        if (!isWord(parser.readRecord(), "SET")) {
            String alias = parseAlias(parser);
            if (alias != null) {
                target.setAlias(alias);
            }
        }
        s.setTarget(target);
        parser.setSort("SET");
        CloneableList<ColumnRef> assignments = new CloneableList<ColumnRef>();
        do {
            ColumnRef column = parseColumnRef(parser);
            Token eq = parser.readNext();
            // Only an operator token = counts, so a quoted or string = is rejected.
            if (!eq.matchesText("=") || eq.type != TokenType.Operator) {
                throw parser.error(ExceptionHelper.format("Expected '=' but found '{0}'.", eq.text));
            }
            // The value is stored on the column node, so each assignment is one ColumnRef holding
            // both the target and the expression.
            column.setExpression(parseExpression(parser, s));
            assignments.add(column);
        } while (skipComma(parser));
        s.setAssignments(assignments);
        // FROM and then WHERE are read, each optional and null when absent, before the ; check.
        s.setFromClause(parseFromClause(parser, s));
        s.setWhereCondition(parseWhereCondition(parser, s));
        parseTail(s, parser);
    }

    /** Reads a column name, possibly qualified: [table.]column. */
    public static ColumnRef parseColumnRef(Parser parser) throws Exception {
        Token t = parser.readNext();
        if (t.type != TokenType.Identifier || t.isEmpty()) {
            throw parser.error(t.isEmpty() ? "Expected a column name but statement ended prematurely."
                    : ExceptionHelper.format("Expected a column name but found '{0}'.", t.text));
        }
        String qualifier = null;
        String name = t.text;
        // Every part except the last goes into the qualifier: a.b.c gives qualifier a.b and name
        // c. quoteName keeps such dotted qualifiers unbracketed.
        while (parser.readRecord().equals(Token.DOT)) {
            parser.readNext();
            Token part = parser.readNext();
            if (part.type != TokenType.Identifier || part.isEmpty()) {
                throw parser.error(ExceptionHelper.format("Expected a name after '.' but found '{0}'.", part.text));
            }
            qualifier = qualifier == null ? name : qualifier + "." + name;
            name = part.text;
        }
        return new ColumnRef(qualifier, name, null, null);
    }

    /**
     * Reads a comma-separated list of expressions: a column stays as it is, any other
     * expression becomes a column without a name carrying it.
     */
    public static CloneableList<ColumnRef> parseExpressionList(Parser parser, ClauseBase statement) throws Exception {
        CloneableList<ColumnRef> list = new CloneableList<ColumnRef>();
        do {
            AbstractQueryNode e = parseExpression(parser, statement);
            // For example, a, b + 1 gives column a and a nameless column carrying b + 1.
            list.add(e instanceof ColumnRef ? (ColumnRef) e : new ColumnRef(null, e));
        } while (skipComma(parser));
        return list;
    }

    /** EXEC|EXECUTE name [[@]param = value | value][, ...] */
    private static ExecClause parseExec(Parser parser, ScriptContext context) throws Exception {
        // Consumes EXEC or EXECUTE. The arguments may follow the name bare or in parentheses, and
        // an empty list is allowed in either form.
        parser.readNext();
        ExecClause exec = new ExecClause(context);
        if (parser.readRecord().isEmpty()) {
            throw parser.error("Expected a procedure name but statement ended prematurely.");
        }
        exec.setTarget(parseTableRef(parser, context));
        boolean parenthesized = false;
        if (parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            parenthesized = true;
        }
        Token next = parser.readRecord();
        // Arguments are read only when the name is followed by something other than the end, a ;,
        // or the closing ) of the parenthesized form.
        if (!next.isEmpty() && next.type != TokenType.Semicolon && !(parenthesized && next.equals(Token.CLOSE_PAREN))) {
            do {
                Token t = parser.readRecord();
                // A named argument is an identifier followed by an operator =. This is checked by
                // lookahead before anything is consumed, so a positional argument such as x + 1 is
                // still read whole.
                if (t.type == TokenType.Identifier && !t.isEmpty() && parser.lookAhead(1).matchesText("=")
                        && parser.lookAhead(1).type == TokenType.Operator) {
                    parser.readNext();
                    parser.readNext();
                    // The leading @ is dropped, so @x = 5 and x = 5 bind the same name.
                    String name = t.text.startsWith("@") ? t.text.substring(1) : t.text;
                    // foldConstant can turn 2 * 3 into a single value node. Only a value that is
                    // not a ? or @name parameter is then rebuilt under the argument's name.
                    AbstractQueryNode value = foldConstant(parseExpression(parser, exec));
                    if (value instanceof ColumnReference && !isParameter((ColumnReference) value)) {
                        // a named value carries the parameter name, as the procedure binding reads it
                        value = new ColumnReference(name, false, value.getDataType());
                    }
                    exec.getExpressions().add(new ColumnRef(name, value));
                } else {
                    // Positional arguments get the empty name.
                    exec.getExpressions().add(new ColumnRef("", foldConstant(parseExpression(parser, exec))));
                }
            } while (skipComma(parser));
        }
        if (parenthesized) {
            parser.setSort(")");
        }
        parseTail(exec, parser);
        return exec;
    }

    /** CALL name[(value, ...)] */
    private static CallClause parseCall(Parser parser, ScriptContext context) throws Exception {
        // Takes CALL itself. Unlike parseExec, this method does not call parseTail. parseStatement
        // and parseCallEscape each close the statement after reading their own closing tokens.
        parser.setSort("CALL");
        CallClause call = new CallClause(context);
        if (parser.readRecord().isEmpty()) {
            throw parser.error("Expected a procedure name but statement ended prematurely.");
        }
        call.setTarget(parseTableRef(parser, context));
        if (parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            // CALL p() gives no arguments, and CALL p with no parentheses is also accepted.
            if (!parser.readRecord().equals(Token.CLOSE_PAREN)) {
                do {
                    call.getArguments().add(parseExpression(parser, call));
                } while (skipComma(parser));
            }
            parser.setSort(")");
        }
        return call;
    }

    /** {call name(...)} and {? = call name(...)} */
    private static ClauseBase parseCallEscape(Parser parser, ScriptContext context) throws Exception {
        // Consumes the {. In {? = call ...} the ? and = are read but not kept, so only the call is
        // returned.
        parser.readNext();
        if (parser.readRecord().equals(Token.PARAMETER)) {
            parser.readNext();
            parser.setSort("=");
        }
        CallClause call = parseCall(parser, context);
        // The } must close the escape before the ; check.
        parser.setSort("}");
        parseTail(call, parser);
        return call;
    }

    // ------------------------------------------------------------------ CREATE TABLE

    /**
     * The column list of CREATE TABLE: (definition, ..., [PRIMARY KEY (names)]). A table-level
     * PRIMARY KEY marks the named columns as keys.
     */
    public static void parseColumnList(Parser parser, CloneableList<ColumnDefinition> columns, ScriptContext context) throws Exception {
        // Takes the opening ( of the list. Items are separated by commas. Each item is a column
        // definition, a PRIMARY KEY clause, or a CONSTRAINT ... UNIQUE (...) that is skipped.
        parser.setSort("(");
        do {
            Token t = parser.readRecord();
            // CONSTRAINT and its name are dropped. A following UNIQUE (...) is skipped whole,
            // while a following PRIMARY KEY falls through to the branch below.
            if (t.matchesText("CONSTRAINT") && !t.quoted) {
                parser.readNext();
                parser.readNext();
                t = parser.readRecord();
                if (t.matchesText("UNIQUE") && !t.quoted) {
                    parser.readNext();
                    skipParenthesized(parser);
                    // In a do-while, continue jumps to the skipComma test, so reading goes on with
                    // the next item.
                    continue;
                }
            }
            // A table-level key marks columns that are already defined, so it must come after
            // them. (id INT, PRIMARY KEY (id)) works, but (PRIMARY KEY (id), id INT) fails with
            // the not-defined error. Names compare case-insensitively, and every matching column
            // is marked.
            if (t.matchesText("PRIMARY") && !t.quoted) {
                parser.readNext();
                parser.setSort("KEY");
                parser.setSort("(");
                do {
                    Token name = parser.readNext();
                    boolean found = false;
                    for (ColumnDefinition c : columns) {
                        if (c.getName().equalsIgnoreCase(name.text)) {
                            c.primaryKey = true;
                            c.key = true;
                            found = true;
                        }
                    }
                    if (!found) {
                        throw parser.error(ExceptionHelper.format("The key column [{0}] is not defined.", name.text));
                    }
                } while (skipComma(parser));
                parser.setSort(")");
            } else {
                columns.add(parseColumnDefinition(parser));
            }
        } while (skipComma(parser));
        // Takes the closing ) of the list.
        parser.setSort(")");
    }

    /**
     * A column definition: name type[(size[, scale])] followed by any of NOT NULL, NULL,
     * PRIMARY KEY, DEFAULT value, IDENTITY[(seed, step)], AUTO_INCREMENT, AUTOINCREMENT.
     */
    public static ColumnDefinition parseColumnDefinition(Parser parser) throws Exception {
        Token name = parser.readNext();
        if (name.type != TokenType.Identifier || name.isEmpty()) {
            throw parser.error(name.isEmpty() ? "Expected a column name but statement ended prematurely."
                    : ExceptionHelper.format("Expected a column name but found '{0}'.", name.text));
        }
        // The type must be an identifier. PRECISION and VARYING extend it, so DOUBLE PRECISION and
        // CHARACTER VARYING are kept whole in dataType.
        Token type = parser.readNext();
        if (type.type != TokenType.Identifier || type.isEmpty()) {
            throw parser.error(ExceptionHelper.format("Expected a data type for the column [{0}].", name.text));
        }
        String typeName = type.text;
        while (parser.readRecord().type == TokenType.Identifier && isTypeWord(parser.readRecord().text)) {
            typeName = typeName + " " + parser.readNext().text;
        }
        String size = null;
        String scale = null;
        // DECIMAL(10, 2) gives size 10 and scale 2. Both stay as text, so VARCHAR(MAX) keeps MAX
        // as its size.
        if (parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            size = parser.readNext().text;
            if (skipComma(parser)) {
                scale = parser.readNext().text;
            }
            parser.setSort(")");
        }
        // The type code comes from the first type word only. The numeric size comes only from an
        // all-digit size, so VARCHAR(MAX) gets column size 0.
        int sqlType = IdentifierUtil.getTypeCode(type.text);
        int columnSize = size != null && size.matches("\\d+") ? Integer.parseInt(size) : 0;
        ColumnDefinition c = new ColumnDefinition(name.text, sqlType, columnSize);
        c.dataType = typeName;
        c.rsbType = IdentifierUtil.getTypeName(sqlType);
        c.size = size;
        c.scale = scale;
        // Options may come in any order and may repeat, with later ones replacing earlier ones.
        // The loop stops at the first token that is not an option, including any quoted word or
        // string, and leaves that token in the stream.
        while (true) {
            Token t = parser.readRecord();
            if (t.quoted || t.type == TokenType.String) {
                break;
            }
            // NOT counts only when a NULL token follows it; any other NOT ends the options.
            if (t.matchesText("NOT") && parser.lookAhead(1).type == TokenType.Null) {
                parser.readNext();
                parser.readNext();
                c.nullable = false;
            } else if (t.type == TokenType.Null) {
                parser.readNext();
                c.nullable = true;
            } else if (t.matchesText("PRIMARY")) {
                parser.readNext();
                // The column-level form is PRIMARY KEY, and setSort takes KEY.
                parser.setSort("KEY");
                c.primaryKey = true;
                c.key = true;
            } else if (t.matchesText("DEFAULT")) {
                parser.readNext();
                Token v = parser.readNext();
                // A negative default arrives as an operator - followed by a number, and the two
                // are merged, so DEFAULT -5 stores -5. DEFAULT NULL stores null.
                if (v.matchesText("-") && v.type == TokenType.Operator) {
                    v = new Token("-" + parser.readNext().text, TokenType.Number);
                }
                c.defaultValue = v.type == TokenType.Null ? null : v.text;
            } else if (t.matchesText("IDENTITY")) {
                parser.readNext();
                String text = "IDENTITY";
                // The seed and step are joined token by token, and each comma is widened, so
                // IDENTITY(1,1) is stored as IDENTITY(1, 1). The isEnd check stops the scan if )
                // never comes.
                if (parser.readRecord().equals(Token.OPEN_PAREN)) {
                    parser.readNext();
                    StringBuilder args = new StringBuilder();
                    while (!parser.readRecord().equals(Token.CLOSE_PAREN) && !parser.isEnd()) {
                        args.append(parser.readNext().text);
                    }
                    parser.setSort(")");
                    text = text + "(" + args.toString().replace(",", ", ") + ")";
                }
                c.autoIncrement = text;
            } else if (t.matchesText("AUTO_INCREMENT") || t.matchesText("AUTOINCREMENT")) {
                parser.readNext();
                // The word is stored as written, so AUTO_INCREMENT and AUTOINCREMENT remain
                // distinguishable.
                c.autoIncrement = t.text;
            } else if (t.matchesText("UNIQUE")) {
                // UNIQUE is read but not recorded.
                parser.readNext();
            } else {
                break;
            }
        }
        return c;
    }

    private static boolean isTypeWord(String word) {
        return word.equalsIgnoreCase("PRECISION") || word.equalsIgnoreCase("VARYING");
    }

    // ------------------------------------------------------------------ expressions

    /**
     * Reads an expression with the full grammar: conditions (OR, AND, NOT, comparisons) and
     * values.
     */
    public static AbstractQueryNode parseExpression(Parser parser, ClauseBase statement) throws Exception {
        // OR binds loosest and folds to the left: a OR b OR c gives ((a OR b) OR c). Both sides go
        // through toCondition, so a bare value such as flag becomes flag IS TRUE.
        AbstractQueryNode left = parseAnd(parser, statement);
        while (isWord(parser.readRecord(), "OR")) {
            parser.readNext();
            AbstractQueryNode right = parseAnd(parser, statement);
            left = new LogicalCondition(toCondition(left), LogicalOperator.Or, toCondition(right));
        }
        return left;
    }

    private static AbstractQueryNode parseAnd(Parser parser, ClauseBase statement) throws Exception {
        // AND sits below OR, so a OR b AND c reads as a OR (b AND c).
        AbstractQueryNode left = parseNot(parser, statement);
        while (isWord(parser.readRecord(), "AND")) {
            parser.readNext();
            AbstractQueryNode right = parseNot(parser, statement);
            left = new LogicalCondition(toCondition(left), LogicalOperator.And, toCondition(right));
        }
        return left;
    }

    private static AbstractQueryNode parseNot(Parser parser, ClauseBase statement) throws Exception {
        // NOT applies to a single predicate, so NOT a = 1 AND b negates only a = 1. NOT NOT x
        // nests two NOT nodes.
        if (isWord(parser.readRecord(), "NOT")) {
            parser.readNext();
            return new NotCondition(toCondition(parseNot(parser, statement)));
        }
        return parsePredicate(parser, statement);
    }

    private static AbstractQueryNode parsePredicate(Parser parser, ClauseBase statement) throws Exception {
        // EXISTS (SELECT ...) becomes EXISTS(query) IS TRUE, so it is a Comparison like any other
        // condition.
        if (isWord(parser.readRecord(), "EXISTS")) {
            parser.readNext();
            parser.setSort("(");
            QueryBuilder sub = parseSubquery(parser, statement.getScriptContext());
            parser.setSort(")");
            CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
            args.add(sub);
            return new Comparison(new FunctionCall("EXISTS", args), Operator.IS, new ColumnReference(TypedValue.trueValue()));
        }
        // Both sides of a comparison are additive expressions, so a + 1 = b * 2 compares the two
        // results. Only one comparison is read per predicate.
        AbstractQueryNode left = parseAdditive(parser, statement);
        Token t = parser.readRecord();
        if (t.type == TokenType.Operator) {
            Operator op = comparisonOperator(t.text);
            if (op != null) {
                parser.readNext();
                AbstractQueryNode right = parseAdditive(parser, statement);
                // The operator text is kept alongside the enum, and write uses it when the enum is
                // NONE.
                return new Comparison(left, op, t.text, right);
            }
            // Any other operator token is left for the caller.
            return left;
        }
        boolean not = false;
        // NOT is handled here only before LIKE, IN or BETWEEN. Otherwise it is left in the stream.
        if (isWord(t, "NOT") && (isWord(parser.lookAhead(1), "LIKE") || isWord(parser.lookAhead(1), "IN")
                || isWord(parser.lookAhead(1), "BETWEEN"))) {
            parser.readNext();
            not = true;
            t = parser.readRecord();
        }
        if (isWord(t, "LIKE")) {
            parser.readNext();
            AbstractQueryNode pattern = parseAdditive(parser, statement);
            Comparison like = new Comparison(left, not ? Operator.NOT_LIKE : Operator.LIKE, pattern);
            // The escape may be written as ESCAPE x or in the JDBC form {escape x}, whose closing
            // } is required.
            if (isWord(parser.readRecord(), "ESCAPE")) {
                parser.readNext();
                like.setEscape(parseAdditive(parser, statement));
            } else if (parser.readRecord().equals(Token.ESC_INITIATOR) && isWord(parser.lookAhead(1), "ESCAPE")) {
                parser.readNext();
                parser.readNext();
                like.setEscape(parseAdditive(parser, statement));
                parser.setSort("}");
            }
            return like;
        }
        if (isWord(t, "IN")) {
            parser.readNext();
            // IN requires (. SELECT right after it gives a subquery; otherwise the additive values
            // are collected into a CompositeNode.
            parser.setSort("(");
            AbstractQueryNode right;
            if (isWord(parser.readRecord(), "SELECT")) {
                right = parseSubquery(parser, statement.getScriptContext());
            } else {
                List<AbstractQueryNode> items = new ArrayList<AbstractQueryNode>();
                do {
                    items.add(parseAdditive(parser, statement));
                } while (skipComma(parser));
                right = new CompositeNode(items.toArray(new AbstractQueryNode[0]));
            }
            parser.setSort(")");
            return new Comparison(left, not ? Operator.NOT_IN : Operator.IN, right);
        }
        if (isWord(t, "BETWEEN")) {
            parser.readNext();
            // BETWEEN is rewritten as two comparisons: x BETWEEN 1 AND 5 becomes x >= 1 AND x <=
            // 5, and NOT BETWEEN becomes x < 1 OR x > 5. The bounds are additive, so the AND
            // between them is not read as a logical AND. left is cloned so the two comparisons do
            // not share one node.
            AbstractQueryNode low = parseAdditive(parser, statement);
            parser.setSort("AND");
            AbstractQueryNode high = parseAdditive(parser, statement);
            if (not) {
                return new LogicalCondition(new Comparison(left, Operator.SMALLER, low), LogicalOperator.Or,
                        new Comparison((AbstractQueryNode) left.clone(), Operator.BIGGER, high));
            }
            return new LogicalCondition(new Comparison(left, Operator.BIGGER_EQUAL, low), LogicalOperator.And,
                    new Comparison((AbstractQueryNode) left.clone(), Operator.SMALLER_EQUAL, high));
        }
        if (isWord(t, "IS")) {
            parser.readNext();
            boolean isNot = false;
            if (isWord(parser.readRecord(), "NOT")) {
                parser.readNext();
                isNot = true;
            }
            // IS [NOT] takes NULL, TRUE, FALSE or DISTINCT FROM. x IS NOT DISTINCT FROM y maps to
            // NOT_DISTINCT_FROM, the same operator that <=> gives.
            Token v = parser.readNext();
            if (v.type == TokenType.Null) {
                return new Comparison(left, isNot ? Operator.IS_NOT : Operator.IS, new ColumnReference(TypedValue.nullValue()));
            }
            if (isWord(v, "TRUE") || isWord(v, "FALSE")) {
                TypedValue b = isWord(v, "TRUE") ? TypedValue.trueValue() : TypedValue.falseValue();
                return new Comparison(left, isNot ? Operator.IS_NOT : Operator.IS, new ColumnReference(b));
            }
            if (isWord(v, "DISTINCT")) {
                parser.setSort("FROM");
                AbstractQueryNode right = parseAdditive(parser, statement);
                return new Comparison(left, isNot ? Operator.NOT_DISTINCT_FROM : Operator.DISTINCT_FROM, right);
            }
            throw parser.error(v.isEmpty() ? "Expected NULL after IS but statement ended prematurely."
                    : ExceptionHelper.format("Expected NULL after IS but found '{0}'.", v.text));
        }
        if (not) {
            throw parser.error("Expected LIKE, IN or BETWEEN after NOT.");
        }
        return left;
    }

    /**
     * Maps comparison text to the enum, with == treated like = and != like <>. Any other operator
     * returns null, so +, - and similar operators are left unread.
     */
    private static Operator comparisonOperator(String text) {
        switch (text) {
            case "=":
            case "==":
                return Operator.EQUAL;
            case "<>":
            case "!=":
                return Operator.NOT_EQUAL;
            case "<":
                return Operator.SMALLER;
            case "<=":
                return Operator.SMALLER_EQUAL;
            case ">":
                return Operator.BIGGER;
            case ">=":
                return Operator.BIGGER_EQUAL;
            case "<=>":
                return Operator.NOT_DISTINCT_FROM;
            default:
                return null;
        }
    }

    private static AbstractQueryNode parseAdditive(Parser parser, ClauseBase statement) throws Exception {
        // +, - and || share one level and fold to the left: a - b - c gives (a - b) - c, and 'x'
        // || a + 1 gives ('x' || a) + 1.
        AbstractQueryNode left = parseMultiplicative(parser, statement);
        while (true) {
            Token t = parser.readRecord();
            if (t.type == TokenType.Operator && (t.text.equals("+") || t.text.equals("-") || t.text.equals("||"))) {
                parser.readNext();
                left = new BinaryExpr(left, t.text, parseMultiplicative(parser, statement));
            } else {
                return left;
            }
        }
    }

    private static AbstractQueryNode parseMultiplicative(Parser parser, ClauseBase statement) throws Exception {
        // *, / and % bind tighter than +, so a + b * c gives a + (b * c).
        AbstractQueryNode left = parseUnary(parser, statement);
        while (true) {
            Token t = parser.readRecord();
            if (t.type == TokenType.Operator && (t.text.equals("*") || t.text.equals("/") || t.text.equals("%"))) {
                parser.readNext();
                left = new BinaryExpr(left, t.text, parseUnary(parser, statement));
            } else {
                return left;
            }
        }
    }

    private static AbstractQueryNode parseUnary(Parser parser, ClauseBase statement) throws Exception {
        Token t = parser.readRecord();
        // A minus directly before a number token folds into a negative literal, so -5 is a single
        // value node. -x or -(1) becomes a unary node, and a leading + always stays a unary node.
        if (t.type == TokenType.Operator && (t.text.equals("-") || t.text.equals("+"))) {
            parser.readNext();
            Token n = parser.readRecord();
            if (t.text.equals("-") && n.type == TokenType.Number) {
                parser.readNext();
                return new ColumnReference(ValueType.NUMBER, "-" + n.text);
            }
            return new UnaryExpr(t.text, parseUnary(parser, statement));
        }
        return parsePrimary(parser, statement);
    }

    private static AbstractQueryNode parsePrimary(Parser parser, ClauseBase statement) throws Exception {
        // Unlike the readers above, this one consumes its token first and then switches on its
        // type.
        Token t = parser.readNext();
        switch (t.type) {
            case Number:
                return new ColumnReference(ValueType.NUMBER, t.text);
            case String:
                return new ColumnReference(ValueType.STRING, t.text);
            case Null:
                return new ColumnReference(TypedValue.nullValue());
            case Parameter:
                return parser.newParameter(t);
            case Open: {
                // (SELECT ...) is a scalar subquery. Any other ( holds an expression, which may be
                // a full condition, and must be closed by ).
                if (isWord(parser.readRecord(), "SELECT")) {
                    QueryBuilder sub = parseSelect(parser, statement.getScriptContext());
                    parser.setSort(")");
                    return sub;
                }
                AbstractQueryNode e = parseExpression(parser, statement);
                parser.setSort(")");
                return e;
            }
            case ESCInitiator:
                return parseEscape(parser, statement);
            case Identifier:
                // The end of the stream arrives as an empty identifier token, which is why the
                // premature-end message is raised here.
                if (t.isEmpty()) {
                    throw parser.error("Expected an expression but statement ended prematurely.");
                }
                return parseIdentifierExpression(parser, statement, t);
            default:
                throw parser.error(ExceptionHelper.format("Syntax error near [{0}].", t.text));
        }
    }

    private static AbstractQueryNode parseIdentifierExpression(Parser parser, ClauseBase statement, Token t) throws Exception {
        // The checks run in order. @@name is a system variable passed by name to SYSTEM_VARIABLE,
        // and a single @name is a parameter. Only after these are calls, keywords and column names
        // considered.
        if (!t.quoted && t.text.startsWith("@@") && t.text.length() > 2) {
            // a system variable such as @@ROWCOUNT
            CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
            args.add(new ColumnReference(ValueType.STRING, t.text));
            return new FunctionCall("SYSTEM_VARIABLE", args);
        }
        if (!t.quoted && t.text.startsWith("@") && t.text.length() > 1) {
            return parser.newParameter(t);
        }
        boolean call = parser.readRecord().equals(Token.OPEN_PAREN);
        // A niladic word counts only when unquoted and followed by neither ( nor a dot. Bare
        // CURRENT_DATE is therefore a call, while CURRENT_DATE.x is read as a dotted column path.
        if (!t.quoted && !call && NILADIC.contains(t.text.toUpperCase()) && !parser.readRecord().equals(Token.DOT)) {
            // CURRENT_TIMESTAMP and the like are called without parentheses
            return new FunctionCall(t.text.toUpperCase(), new CloneableList<AbstractQueryNode>());
        }
        if (!t.quoted && !call) {
            if (t.matchesText("TRUE")) {
                return new ColumnReference(TypedValue.trueValue());
            }
            if (t.matchesText("FALSE")) {
                return new ColumnReference(TypedValue.falseValue());
            }
            if (t.matchesText("CASE")) {
                return parseCase(parser, statement);
            }
            // A reserved word is accepted only at the start of a dotted name. Anywhere else it is
            // an error, which is how a missing expression before FROM or WHERE gets reported.
            if (isReserved(t.text) && !parser.readRecord().equals(Token.DOT)) {
                throw parser.error(ExceptionHelper.format("Syntax error near [{0}].", t.text));
            }
        }
        // name( is a call. The ( is consumed here, before parseFunction reads the arguments.
        if (call) {
            parser.readNext();
            return parseFunction(parser, statement, t.text);
        }
        String qualifier = null;
        String name = t.text;
        // Dotted parts build the qualifier the same way parseColumnRef does. A * after a dot gives
        // a wildcard such as t.*.
        while (parser.readRecord().equals(Token.DOT)) {
            parser.readNext();
            Token part = parser.readNext();
            if (part.equals(Token.STAR)) {
                return new Wildcard(qualifier == null ? name : qualifier + "." + name);
            }
            if (part.type != TokenType.Identifier || part.isEmpty()) {
                throw parser.error(ExceptionHelper.format("Expected a name after '.' but found '{0}'.", part.text));
            }
            qualifier = qualifier == null ? name : qualifier + "." + name;
            name = part.text;
        }
        // A qualified name followed by ( is a call. Only the last part is passed on, so dbo.f(x)
        // becomes a call to f.
        if (qualifier != null && parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            return parseFunction(parser, statement, name);
        }
        return new ColumnRef(qualifier, name, null, null);
    }

    /** After name( : the arguments of a call, with DISTINCT, * and CAST(x AS type). */
    private static AbstractQueryNode parseFunction(Parser parser, ClauseBase statement, String name) throws Exception {
        CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
        boolean distinct = false;
        // CAST(x AS type) keeps two arguments: the value, and the type name as a string literal,
        // which writeCall prints back after AS.
        if (name.equalsIgnoreCase("CAST")) {
            args.add(parseExpression(parser, statement));
            parser.setSort("AS");
            args.add(new ColumnReference(ValueType.STRING, parseTypeName(parser)));
            parser.setSort(")");
            return new FunctionCall("CAST", args);
        }
        // An unquoted identifier in first position is always read as a type name by parseTypeName.
        // The remaining arguments follow, one per comma.
        if (name.equalsIgnoreCase("CONVERT") && parser.readRecord().type == TokenType.Identifier
                && !parser.readRecord().quoted) {
            // CONVERT(type[(size)], value[, style]): the type is a name, not an expression
            args.add(new ColumnReference(ValueType.STRING, parseTypeName(parser)));
            while (skipComma(parser)) {
                args.add(parseExpression(parser, statement));
            }
            parser.setSort(")");
            return new FunctionCall("CONVERT", args);
        }
        // An empty argument list: name() with an optional OVER window.
        if (parser.readRecord().equals(Token.CLOSE_PAREN)) {
            parser.readNext();
            FunctionCall g = new FunctionCall(name, args);
            if (isWord(parser.readRecord(), "OVER")) {
                parser.readNext();
                g = new FunctionCall(name.toUpperCase(), args);
                g.setWindow(WindowSpec.parse(parser, statement));
            }
            return g;
        }
        if (isWord(parser.readRecord(), "DISTINCT")) {
            parser.readNext();
            distinct = true;
        } else if (isWord(parser.readRecord(), "ALL")) {
            parser.readNext();
        }
        // * counts only when ) follows it directly, so COUNT(*) gets a wildcard argument while a *
        // b is read as a product.
        if (parser.readRecord().equals(Token.STAR) && parser.lookAhead(1).equals(Token.CLOSE_PAREN)) {
            parser.readNext();
            args.add(new Wildcard());
        } else {
            do {
                args.add(parseExpression(parser, statement));
            } while (skipComma(parser));
        }
        parser.setSort(")");
        // The first argument of these date functions becomes a string only when it was read as a
        // bare, unqualified column. DATEADD(day, 1, d) gets the string day, while DATEADD(t.day,
        // ...) keeps a column.
        if (DATE_PART_FUNCTIONS.contains(name.toUpperCase()) && !args.isEmpty() && args.get(0) instanceof ColumnRef
                && !(args.get(0) instanceof Wildcard) && ((ColumnRef) args.get(0)).getTable() == null
                && ((ColumnRef) args.get(0)).getExpression() == null) {
            // DATEADD(day, ...): the date part is a word, not a column
            args.set(0, new ColumnReference(ValueType.STRING, ((ColumnRef) args.get(0)).getName()));
        }
        // The name is stored upper-cased, so count(x) and COUNT(x) give the same node name.
        FunctionCall g = new FunctionCall(name.toUpperCase(), args);
        g.setDistinct(distinct);
        if (isWord(parser.readRecord(), "OVER")) {
            parser.readNext();
            g.setWindow(WindowSpec.parse(parser, statement));
        }
        return g;
    }

    /** Functions whose first argument names a date part (day, month ...). */
    private static final Set<String> DATE_PART_FUNCTIONS = new HashSet<String>(Arrays.asList(
            "DATEADD", "DATEDIFF", "DATEPART", "DATENAME"));

    /** Functions called without parentheses. */
    private static final Set<String> NILADIC = new HashSet<String>(Arrays.asList(
            "CURRENT_TIMESTAMP", "CURRENT_DATE", "LOCALTIMESTAMP", "NEXT_MONTH", "TOMORROW"));

    /** A type name with an optional (size[, scale]), as text. */
    private static String parseTypeName(Parser parser) throws Exception {
        // Tokens inside the parentheses are appended with no separators, as in VARCHAR(10). The
        // closing ) is consumed after the loop.
        Token type = parser.readNext();
        if (type.type != TokenType.Identifier || type.isEmpty()) {
            throw parser.error("Expected a data type.");
        }
        StringBuilder sb = new StringBuilder(type.text);
        if (parser.readRecord().equals(Token.OPEN_PAREN)) {
            parser.readNext();
            sb.append('(');
            while (!parser.readRecord().equals(Token.CLOSE_PAREN)) {
                Token p = parser.readNext();
                // The empty token at the end of input raises an error instead of looping forever.
                if (p.isEmpty()) {
                    throw parser.error("Expected ')' but statement ended prematurely.");
                }
                sb.append(p.text);
            }
            parser.readNext();
            sb.append(')');
        }
        return sb.toString();
    }

    /** CASE [operand] WHEN .. THEN .. [...] [ELSE ..] END, after CASE. */
    private static AbstractQueryNode parseCase(Parser parser, ClauseBase statement) throws Exception {
        CloneableList<AbstractQueryNode> args = new CloneableList<AbstractQueryNode>();
        // The arguments are laid out as the operand, then WHEN/THEN pairs, then an optional ELSE.
        // A searched CASE has no operand, so a NULL literal holds its place: CASE WHEN a THEN 1
        // ELSE 2 END gives [NULL, a, 1, 2]. writeCall reads this layout back.
        if (isWord(parser.readRecord(), "WHEN")) {
            args.add(new ColumnReference(TypedValue.nullValue()));
        } else {
            args.add(parseExpression(parser, statement));
        }
        // At least one WHEN is required, and END is required after the last branch.
        if (!isWord(parser.readRecord(), "WHEN")) {
            throw parser.error("Expected WHEN in CASE.");
        }
        while (isWord(parser.readRecord(), "WHEN")) {
            parser.readNext();
            args.add(parseExpression(parser, statement));
            parser.setSort("THEN");
            args.add(parseExpression(parser, statement));
        }
        if (isWord(parser.readRecord(), "ELSE")) {
            parser.readNext();
            args.add(parseExpression(parser, statement));
        }
        parser.setSort("END");
        return new FunctionCall("CASE", args);
    }

    /** After {: fn call, d/t/ts literal. */
    private static AbstractQueryNode parseEscape(Parser parser, ClauseBase statement) throws Exception {
        // Consumes the word after {, which is fn, d, t or ts, compared case-insensitively.
        Token kind = parser.readNext();
        AbstractQueryNode result;
        if (isWord(kind, "fn")) {
            Token name = parser.readNext();
            if (name.type != TokenType.Identifier || name.isEmpty()) {
                throw parser.error("Expected a function name after {fn.");
            }
            // For {fn name(...)} the ( is taken here, because parseFunction starts after it.
            parser.setSort("(");
            result = parseFunction(parser, statement, name.text);
        } else if (isWord(kind, "d") || isWord(kind, "t") || isWord(kind, "ts")) {
            Token value = parser.readNext();
            if (value.type != TokenType.String) {
                throw parser.error(ExceptionHelper.format("Expected a date or time literal but found '{0}'.", value.text));
            }
            Clock c;
            try {
                // An IllegalArgumentException from Clock.parse becomes a syntax error naming the
                // text. Other exceptions pass up unchanged.
                c = Clock.parse(value.text);
            } catch (IllegalArgumentException e) {
                throw parser.error(ExceptionHelper.format("Invalid date or time literal '{0}'.", value.text));
            }
            // The java.sql.Types code records which escape was used: d gives DATE, t gives TIME,
            // and ts gives TIMESTAMP.
            int type = isWord(kind, "d") ? Types.DATE : isWord(kind, "t") ? Types.TIME : Types.TIMESTAMP;
            result = new ColumnReference(new TypedValue(type, c, null));
        } else {
            throw parser.error(ExceptionHelper.format("Unsupported escape sequence [{0}].", kind.text));
        }
        // Every escape form must end with }.
        parser.setSort("}");
        return result;
    }

    /** A constant expression (no columns or parameters) as the value it has; other nodes as they are. */
    private static AbstractQueryNode foldConstant(AbstractQueryNode node) {
        // A ColumnReference is already a value or a parameter, and a statement is never evaluated
        // here.
        if (node instanceof ColumnReference || node instanceof ClauseBase) {
            return node;
        }
        List<ColumnReference> params = new ArrayList<ColumnReference>();
        collectParameters(node, params);
        // A node that holds any ? or @name parameter is returned as read, and so is one that
        // Filter.matches rejects.
        if (!params.isEmpty() || !Filter.matches(node, false)) {
            return node;
        }
        try {
            // A RuntimeException during evaluation leaves the node unfolded instead of failing the
            // parse.
            return new ColumnReference(Filter.evaluate(node, false));
        } catch (RuntimeException e) {
            return node;
        }
    }

    /**
     * Makes a node usable as a condition: a condition stays as it is, any other expression x
     * becomes x IS TRUE.
     */
    static SqlCondition toCondition(AbstractQueryNode node) {
        // null passes through as null, so an absent WHERE or ON stays absent.
        if (node == null || node instanceof SqlCondition) {
            return (SqlCondition) node;
        }
        return new Comparison(node, Operator.IS, new ColumnReference(TypedValue.trueValue()));
    }

    // ------------------------------------------------------------------ small helpers

    /** Takes a comma if one comes next; true when it did. */
    public static boolean skipComma(Parser parser) {
        // Peeks first, so a token other than a comma is left for the caller. Every do { ... }
        // while (skipComma(parser)) list in this class relies on this.
        if (parser.readRecord().type == TokenType.Comma) {
            parser.readNext();
            return true;
        }
        return false;
    }

    /**
     * Only unquoted identifiers match, so a quoted word is never taken as a keyword.
     */
    private static boolean isWord(Token t, String word) {
        return t.type == TokenType.Identifier && !t.quoted && t.text.equalsIgnoreCase(word);
    }

    private static void skipParenthesized(Parser parser) throws Exception {
        // Takes the opening ( and counts depth. WITH (INDEX(ix), NOLOCK) goes 1, 2, 1, 0 and stops
        // after the last ).
        parser.setSort("(");
        int depth = 1;
        while (depth > 0) {
            Token t = parser.readNext();
            // The empty token at the end of input stops the scan with an error instead of looping.
            if (t.isEmpty() && parser.isEnd()) {
                throw parser.error("Expected ')' but statement ended prematurely.");
            }
            if (t.equals(Token.OPEN_PAREN)) {
                depth++;
            } else if (t.equals(Token.CLOSE_PAREN)) {
                depth--;
            }
        }
    }

    /** True for a ? or @name parameter node. */
    public static boolean isParameter(ColumnReference node) {
        // A ? or @ prefix on the name marks a parameter, and a null name never does.
        String n = node.getName();
        return n != null && (n.startsWith("?") || n.startsWith("@"));
    }

    /**
     * Appends every parameter node (? and @name) of a statement or expression to the list,
     * subqueries included.
     */
    public static void collectParameters(AbstractQueryNode node, List<ColumnReference> out) {
        // The walk is depth-first. Nodes found by childrenOf come first, then the statement's own
        // parts in clause order, and the list fills in that order.
        if (node == null) {
            return;
        }
        // A value node has no children, so it is added only when it is a parameter.
        if (node instanceof ColumnReference) {
            if (isParameter((ColumnReference) node)) {
                out.add((ColumnReference) node);
            }
            return;
        }
        List<AbstractQueryNode> parts = new ArrayList<AbstractQueryNode>(childrenOf(node));
        // A UnionStatement is also a QueryBuilder. After its two branches, the QueryBuilder branch
        // below therefore adds the union's own ORDER BY and row window.
        if (node instanceof UnionStatement) {
            parts.add(((UnionStatement) node).getLeft());
            parts.add(((UnionStatement) node).getRight());
        }
        if (node instanceof QueryBuilder) {
            QueryBuilder q = (QueryBuilder) node;
            parts.addAll(q.getColumns());
            for (TableRef t : q.getTables()) {
                addTableParts(parts, t);
            }
            // Absent clauses may add null entries here. The recursive call returns on null, so
            // these entries do no harm.
            parts.add(q.getWhere());
            parts.addAll(q.getGroupBy());
            parts.add(q.getHaving());
            for (OrderByItem o : q.getOrderBy()) {
                parts.add(o.getExpression());
            }
            parts.add(q.getLimitExpression());
            parts.add(q.getOffsetExpression());
        } else if (node instanceof InsertStatement) {
            InsertStatement s = (InsertStatement) node;
            for (CloneableList<AbstractQueryNode> row : s.getRows()) {
                parts.addAll(row);
            }
            // In a single-row insert the rows already hold every value the column list carries.
            // Columns are therefore searched only when there are no rows; otherwise each parameter
            // would be added twice.
            if (s.getRows().isEmpty()) {
                parts.addAll(s.getColumns());
            }
            parts.add(s.getSelect());
        } else if (node instanceof UpdateStatement) {
            UpdateStatement s = (UpdateStatement) node;
            parts.addAll(s.getAssignments());
            if (s.getFromClause() != null) {
                for (TableRef t : s.getFromClause().getTables()) {
                    addTableParts(parts, t);
                }
            }
            parts.add(s.getWhereCondition());
        } else if (node instanceof DeleteStatement) {
            DeleteStatement s = (DeleteStatement) node;
            if (s.getFromClause() != null) {
                for (TableRef t : s.getFromClause().getTables()) {
                    addTableParts(parts, t);
                }
            }
            parts.add(s.getWhereCondition());
            parts.add(s.getSubquery());
        } else if (node instanceof MergeStatement) {
            MergeStatement s = (MergeStatement) node;
            parts.add(s.getOn());
            for (MergeClause c : s.getWhenClauses()) {
                if (c instanceof MergeUpdateClause) {
                    parts.addAll(((MergeUpdateClause) c).getAssignments());
                } else if (c instanceof MergeInsertClause) {
                    parts.addAll(((MergeInsertClause) c).getValues());
                }
            }
        } else if (node instanceof ExecClause) {
            parts.addAll(((ExecClause) node).getExpressions());
        } else if (node instanceof CallClause) {
            parts.addAll(((CallClause) node).getArguments());
        }
        for (AbstractQueryNode part : parts) {
            collectParameters(part, out);
        }
    }

    private static void addTableParts(List<AbstractQueryNode> parts, TableRef t) {
        // Walks the join chain, collecting each table's subquery, its nested group, and the
        // condition of the join that leads to the next table.
        while (t != null) {
            parts.add(t.getSubquery());
            if (t.getNested() != null) {
                addTableParts(parts, t.getNested());
            }
            JoinClause j = t.getJoin();
            if (j == null) {
                return;
            }
            parts.add(j.getCondition());
            t = j.getTable();
        }
    }

    /** Appends the joins of the table's chain (and of nested references) to the list. */
    public static void collectJoins(CloneableList<JoinClause> joins, TableRef table) {
        // A nested group's joins are added before the join that leaves the table holding that
        // group.
        TableRef t = table;
        while (t != null) {
            if (t.getNested() != null) {
                collectJoins(joins, t.getNested());
            }
            JoinClause j = t.getJoin();
            if (j == null) {
                return;
            }
            joins.add(j);
            t = j.getTable();
        }
    }

    /** Every table of the FROM clause: the listed tables, nested references and joined tables. */
    public static List<TableRef> allTables(QueryBuilder q) {
        // For FROM a JOIN (b JOIN c ON y) ON x the result is a, the group's wrapper, b, c. Each
        // table comes before its nested tables and before the tables joined after it.
        List<TableRef> out = new ArrayList<TableRef>();
        for (TableRef t : q.getTables()) {
            addTables(out, t);
        }
        return out;
    }

    private static void addTables(List<TableRef> out, TableRef t) {
        while (t != null) {
            out.add(t);
            if (t.getNested() != null) {
                addTables(out, t.getNested());
            }
            t = t.getJoin() == null ? null : t.getJoin().getTable();
        }
    }

    /** True when the query has GROUP BY, HAVING or an aggregate in its select list. */
    public static boolean isAggregateQuery(QueryBuilder q) {
        // GROUP BY or HAVING alone makes the query an aggregate query, even without any aggregate
        // call.
        if (!q.getGroupBy().isEmpty() || q.getHaving() != null) {
            return true;
        }
        for (ColumnRef c : q.getColumns()) {
            if (containsAggregate(c)) {
                return true;
            }
        }
        return false;
    }

    /** True when the node or a node below it (not inside subqueries) is an aggregate call. */
    public static boolean containsAggregate(AbstractQueryNode node) {
        // childrenOf gives statements no children, so an aggregate inside a subquery does not
        // count.
        if (node instanceof FunctionCall && ((FunctionCall) node).isAggregate()) {
            return true;
        }
        for (AbstractQueryNode child : childrenOf(node)) {
            if (child != null && containsAggregate(child)) {
                return true;
            }
        }
        return false;
    }

    /** The nodes directly below a node; statements (subqueries) have none here. */
    public static List<AbstractQueryNode> childrenOf(AbstractQueryNode node) {
        // Only expression nodes have children here. Statements, value nodes and unknown node types
        // give an empty list. Entries may be null, and callers either skip nulls or tolerate them.
        List<AbstractQueryNode> out = new ArrayList<AbstractQueryNode>();
        if (node instanceof ColumnRef) {
            if (((ColumnRef) node).getExpression() != null) {
                out.add(((ColumnRef) node).getExpression());
            }
        } else if (node instanceof FunctionCall) {
            out.addAll(((FunctionCall) node).getArguments());
            if (((FunctionCall) node).getWindow() != null) {
                out.addAll(((FunctionCall) node).getWindow().getExpressions());
            }
        } else if (node instanceof BinaryExpr) {
            out.add(((BinaryExpr) node).getLeft());
            out.add(((BinaryExpr) node).getRight());
        } else if (node instanceof UnaryExpr) {
            out.add(((UnaryExpr) node).getOperand());
        } else if (node instanceof Comparison) {
            out.add(((Comparison) node).getLeft());
            out.add(((Comparison) node).getRight());
            if (((Comparison) node).getEscape() != null) {
                out.add(((Comparison) node).getEscape());
            }
        } else if (node instanceof NotCondition) {
            out.add(((NotCondition) node).getOperand());
        } else if (node instanceof LogicalCondition) {
            out.add(((LogicalCondition) node).getLeft());
            out.add(((LogicalCondition) node).getRight());
        } else if (node instanceof CompositeNode) {
            out.addAll(Arrays.asList(((CompositeNode) node).getChildren()));
        }
        return out;
    }

    // ------------------------------------------------------------------ SQL text

    /** The node written back as SQL text. */
    public static String toSql(AbstractQueryNode node) {
        // Query shapes are written as SQL. Any other statement is written only as its class name
        // and target.
        StringBuilder sb = new StringBuilder();
        write(sb, node);
        return sb.toString();
    }

    private static void write(StringBuilder sb, AbstractQueryNode node) {
        if (node == null) {
            // A null node writes NULL, so a missing operand still produces text.
            sb.append("NULL");
        } else if (node instanceof QueryBuilder) {
            writeSelect(sb, (QueryBuilder) node);
        } else if (node instanceof ClauseBase) {
            // Non-query statements are not written as SQL; only the class's simple name and its
            // target appear.
            sb.append(node.getClass().getSimpleName());
            if (((ClauseBase) node).getTarget() != null) {
                sb.append(' ').append(((ClauseBase) node).getTarget());
            }
        } else if (node instanceof Wildcard) {
            // Wildcard is checked before ColumnRef because a Wildcard is a ColumnRef. It prints as
            // * or t.*.
            String t = ((Wildcard) node).getTable();
            sb.append(t == null ? "*" : t + ".*");
        } else if (node instanceof ColumnRef) {
            ColumnRef c = (ColumnRef) node;
            // A column that carries an expression prints the expression, and writeSelect adds the
            // alias.
            if (c.getExpression() != null) {
                write(sb, c.getExpression());
            } else {
                if (c.getTable() != null) {
                    sb.append(quoteName(c.getTable())).append('.');
                }
                sb.append(quoteName(c.getName()));
            }
        } else if (node instanceof ColumnReference) {
            ColumnReference v = (ColumnReference) node;
            if (isParameter(v)) {
                // Any name starting with ? is written as a bare ?, while an @name parameter keeps
                // its name.
                sb.append(v.getName().startsWith("?") ? "?" : v.getName());
            } else {
                writeLiteral(sb, v.getDataType());
            }
        } else if (node instanceof FunctionCall) {
            writeCall(sb, (FunctionCall) node);
        } else if (node instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) node;
            // Every binary node is bracketed so that precedence survives a re-parse: a + b * c
            // prints as (a + (b * c)).
            sb.append('(');
            write(sb, b.getLeft());
            sb.append(' ').append(b.getOperator()).append(' ');
            write(sb, b.getRight());
            sb.append(')');
        } else if (node instanceof UnaryExpr) {
            sb.append(((UnaryExpr) node).getOperator());
            write(sb, ((UnaryExpr) node).getOperand());
        } else if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            write(sb, c.getLeft());
            // When the enum is NONE, the operator text kept when the node was read is written
            // instead.
            sb.append(' ').append(c.getOperator() == Operator.NONE ? c.getOperatorText() : c.getOperator().getText()).append(' ');
            // A subquery on the right, as in x IN (SELECT ...), gets its parentheses back, because
            // writeSelect prints none.
            if (c.getRight() instanceof QueryBuilder) {
                sb.append('(');
                write(sb, c.getRight());
                sb.append(')');
            } else {
                write(sb, c.getRight());
            }
            if (c.getEscape() != null) {
                sb.append(" ESCAPE ");
                write(sb, c.getEscape());
            }
        } else if (node instanceof NotCondition) {
            sb.append("NOT (");
            write(sb, ((NotCondition) node).getOperand());
            sb.append(')');
        } else if (node instanceof LogicalCondition) {
            LogicalCondition l = (LogicalCondition) node;
            sb.append('(');
            write(sb, l.getLeft());
            sb.append(' ').append(l.getOperator()).append(' ');
            write(sb, l.getRight());
            sb.append(')');
        } else if (node instanceof CompositeNode) {
            sb.append('(');
            AbstractQueryNode[] items = ((CompositeNode) node).getChildren();
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                write(sb, items[i]);
            }
            sb.append(')');
        } else {
            sb.append(node.getClass().getSimpleName());
        }
    }

    private static void writeLiteral(StringBuilder sb, TypedValue v) {
        // A missing value and SQL NULL both print as NULL.
        if (v == null || v.isNull()) {
            sb.append("NULL");
            return;
        }
        switch (v.getValueType()) {
            case NUMBER:
                sb.append(ValueMath.toText(v.getValue()));
                break;
            case BOOLEAN:
                sb.append(Boolean.TRUE.equals(ValueMath.toJava(v)) ? "TRUE" : "FALSE");
                break;
            default:
                // Strings, dates and every other type print as quoted text with each ' doubled, so
                // it's becomes 'it''s'.
                sb.append('\'').append(ValueMath.toText(v.getValue()).replace("'", "''")).append('\'');
                break;
        }
    }

    private static void writeCall(StringBuilder sb, FunctionCall g) {
        List<AbstractQueryNode> args = g.getArguments();
        // Uses the layout from parseCase: args[0] is the operand, followed by WHEN/THEN pairs. The
        // loop stops when fewer than two arguments remain, and a single leftover is the ELSE. For
        // [NULL, a, 1, 2] it writes WHEN a THEN 1 ELSE 2.
        if ("CASE".equals(g.getName())) {
            sb.append("CASE");
            int i = 0;
            AbstractQueryNode operand = args.isEmpty() ? null : args.get(0);
            // A NULL literal operand is the searched-CASE placeholder and is not written.
            if (!(operand instanceof ColumnReference && operand.getDataType().isNull())) {
                sb.append(' ');
                write(sb, operand);
            }
            for (i = 1; i + 1 < args.size(); i += 2) {
                sb.append(" WHEN ");
                write(sb, args.get(i));
                sb.append(" THEN ");
                write(sb, args.get(i + 1));
            }
            if (i < args.size()) {
                sb.append(" ELSE ");
                write(sb, args.get(i));
            }
            sb.append(" END");
            return;
        }
        // CAST prints its second argument's string after AS as the type name.
        if ("CAST".equals(g.getName()) && args.size() == 2) {
            sb.append("CAST(");
            write(sb, args.get(0));
            sb.append(" AS ").append(args.get(1).getDataType().getString(""));
            sb.append(')');
            return;
        }
        sb.append(g.getName()).append('(');
        if (g.isDistinct()) {
            sb.append("DISTINCT ");
        }
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            write(sb, args.get(i));
        }
        sb.append(')');
        // The window prints through its own toString.
        if (g.getWindow() != null) {
            sb.append(' ').append(g.getWindow());
        }
    }

    /** A query of a UNION; in parentheses when it has its own ORDER BY or row window. */
    private static void writeBranch(StringBuilder sb, QueryBuilder q) {
        // Brackets any branch that owns an ORDER BY or row window, so that reading the text back
        // through parseUnion does not move them to the union.
        boolean own = !q.getOrderBy().isEmpty() || q.getLimitExpression() != null || q.getOffsetExpression() != null;
        sb.append(own ? "(" : "");
        writeSelect(sb, q);
        sb.append(own ? ")" : "");
    }

    private static void writeSelect(StringBuilder sb, QueryBuilder q) {
        // A union prints both branches joined by UNION or UNION ALL. It then skips the select list
        // and goes on with the union's own clauses, chiefly its ORDER BY and row window.
        if (q instanceof UnionStatement) {
            writeBranch(sb, ((UnionStatement) q).getLeft());
            sb.append(q.isDistinct() ? " UNION " : " UNION ALL ");
            writeBranch(sb, ((UnionStatement) q).getRight());
        } else {
            sb.append(q.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        }
        List<ColumnRef> cols = q instanceof UnionStatement ? new ArrayList<ColumnRef>() : q.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            write(sb, cols.get(i));
            if (cols.get(i).hasAlias()) {
                sb.append(" AS ").append(quoteName(cols.get(i).getAlias()));
            }
        }
        // The INTO target prints through its own toString, not through writeTable.
        if (q.getInto() != null) {
            sb.append(" INTO ").append(q.getInto());
        }
        if (!q.getTables().isEmpty()) {
            sb.append(" FROM ");
            for (int i = 0; i < q.getTables().size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                writeTable(sb, q.getTables().get(i));
            }
        }
        if (q.getWhere() != null) {
            sb.append(" WHERE ");
            write(sb, q.getWhere());
        }
        if (!q.getGroupBy().isEmpty()) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < q.getGroupBy().size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                write(sb, q.getGroupBy().get(i));
            }
        }
        if (q.getHaving() != null) {
            sb.append(" HAVING ");
            write(sb, q.getHaving());
        }
        if (!q.getOrderBy().isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < q.getOrderBy().size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                OrderByItem o = q.getOrderBy().get(i);
                write(sb, o.getExpression());
                // ASC is the default and is not written.
                if (o.isDescending()) {
                    sb.append(" DESC");
                }
            }
        }
        // TOP, LIMIT and FETCH FIRST all fill the same limit, so any of them is written back as
        // LIMIT.
        if (q.getLimitExpression() != null) {
            sb.append(" LIMIT ");
            write(sb, q.getLimitExpression());
        }
        if (q.getOffsetExpression() != null) {
            sb.append(" OFFSET ");
            write(sb, q.getOffsetExpression());
        }
    }

    private static void writeTable(StringBuilder sb, TableRef t) {
        writeTablePrimary(sb, t);
        JoinClause j = t.getJoin();
        while (j != null) {
            // The join type's enum name supplies the keyword, as in LEFT JOIN. A CROSS join has no
            // condition, so no ON is written.
            sb.append(' ').append(j.getType().name()).append(" JOIN ");
            writeTablePrimary(sb, j.getTable());
            if (j.getCondition() != null) {
                sb.append(" ON ");
                write(sb, j.getCondition());
            }
            j = j.getTable() == null ? null : j.getTable().getJoin();
        }
    }

    private static void writeTablePrimary(StringBuilder sb, TableRef t) {
        // A derived table prints in parentheses with its alias. A nested group prints in
        // parentheses and returns before any alias.
        if (t.getSubquery() != null) {
            sb.append('(');
            writeSelect(sb, t.getSubquery());
            sb.append(')');
        } else if (t.getNested() != null) {
            sb.append('(');
            writeTable(sb, t.getNested());
            sb.append(')');
            return;
        } else {
            if (t.getCatalog() != null) {
                sb.append(quoteName(t.getCatalog())).append('.');
            }
            if (t.getSchema() != null) {
                sb.append(quoteName(t.getSchema())).append('.');
            }
            sb.append(quoteName(t.getName()));
        }
        if (t.hasAlias()) {
            sb.append(" AS ").append(quoteName(t.getAlias()));
        }
    }

    /** The name as written in SQL: in brackets when it is not a plain word or is reserved. */
    public static String quoteName(String name) {
        // A null name gives the empty string.
        if (name == null) {
            return "";
        }
        // A plain word that is not reserved is written unchanged: total stays total, while order
        // becomes [order].
        if (name.matches("[A-Za-z_@#][A-Za-z0-9_@#$]*") && !isReserved(name)) {
            return name;
        }
        // A dotted name made of plain parts, such as the qualifier s.t built by the column
        // readers, stays unbracketed. A name with a leading dot fails the indexOf test.
        if (name.indexOf('.') > 0 && name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            return name;
        }
        // Any other name is bracketed with each ] doubled, so my col becomes [my col] and a]b
        // becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }
}
