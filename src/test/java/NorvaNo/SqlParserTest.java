/*
 * Parses SQL text into statement trees and checks what the node accessors return, then runs parsed
 * SELECTs through QueryEvaluator over five rows held in memory. The run helper parses, binds
 * positional parameters starting at 1 and evaluates the SELECT against a fixed set of three
 * columns. Each call to people() builds a new list, so rows never carry over from one test to the
 * next.
 */
package NorvaNo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SQL parser (SqlStatement.parse and the statement nodes) and the evaluation of a
 * SELECT over rows held in memory (QueryEvaluator).
 */
public class SqlParserTest {

    /**
     * NAMES and TYPES run in parallel: index i of each describes element i of every row array, so
     * the evaluator finds age at index 1 with type INTEGER.
     */
    private static final String[] NAMES = {"name", "age", "city"};
    private static final int[] TYPES = {Types.VARCHAR, Types.INTEGER, Types.VARCHAR};

    /**
     * Ann's age is the string "25" while the others are Integer, and Dee's city is null. This lets
     * the tests cover a numeric column holding text and a null in a compared column.
     */
    private static List<Object[]> people() {
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[] {"Ann", "25", "Oslo"});
        rows.add(new Object[] {"Bob", 31, "Rome"});
        rows.add(new Object[] {"Cid", 19, "Oslo"});
        rows.add(new Object[] {"Dee", 40, null});
        rows.add(new Object[] {"Zed", 50, "Rome"});
        return rows;
    }

    /**
     * Each call builds a new statement and a new evaluator, so bound parameters never leak between
     * calls.
     */
    private static List<Object[]> run(String sql, Object... params) throws Exception {
        SqlStatement s = SqlStatement.parse(sql);
        for (int i = 0; i < params.length; i++) {
            // setParameter counts from 1, as JDBC does, so array element 0 binds the first marker.
            s.setParameter(i + 1, params[i]);
        }
        // apply consumes the row iterator and returns result rows as Object arrays, holding only
        // the selected expressions in select order.
        return new QueryEvaluator(s.getSelect(), NAMES, TYPES).apply(people().iterator());
    }

    @Test
    public void parsesSelectParts() throws Exception {
        // A single statement covers every SELECT clause, and the trailing semicolon must be
        // accepted.
        SqlStatement s = SqlStatement.parse(
                "SELECT DISTINCT p.name, age AS a, COUNT(*) FROM [REST].[REST].[people] AS p "
                + "WHERE p.age > ? AND name LIKE 'J%' GROUP BY p.name, age HAVING COUNT(*) > 1 "
                + "ORDER BY 2 DESC LIMIT 10 OFFSET 5;");
        assertEquals(StatementType.SELECT, s.getType());
        QueryBuilder q = s.getSelect();
        assertTrue(q.isDistinct());
        // COUNT(*) counts as a select column, which gives three columns.
        assertEquals(3, q.getColumns().size());
        assertEquals("a", q.getColumns().get(1).getAlias());
        assertEquals("people", q.getTable().getName());
        // In the bracketed three-part name, the first part is reported as the catalog, the last
        // part is the table name, and the name after AS is the alias.
        assertEquals("REST", q.getTable().getCatalog());
        assertEquals("p", q.getTable().getAlias());
        // The top of the WHERE tree is the AND joining the two conditions, not either comparison.
        assertTrue(q.getWhere() instanceof LogicalCondition);
        assertEquals(2, q.getGroupBy().size());
        assertNotNull(q.getHaving());
        // ORDER BY 2 refers to the second select column by position.
        assertTrue(q.getOrderBy().get(0).isDescending());
        assertEquals(10, q.getLimit());
        assertEquals(5, q.getOffset());
        // Only the ? counts as a parameter, and the quoted 'J%' does not.
        assertEquals(1, s.getParameters().size());
        assertTrue(q.isAggregateQuery());
        assertFalse(s.isProcedure());
    }

    @Test
    public void parsesJoins() throws Exception {
        QueryBuilder q = SqlStatement.parse(
                "SELECT * FROM a INNER JOIN b ON a.id = b.aid LEFT OUTER JOIN c ON c.id = b.cid").getSelect();
        assertEquals(2, q.getJoins().size());
        // Index 1 is the second join; LEFT OUTER is reported as Type.LEFT.
        assertEquals(JoinClause.Type.LEFT, q.getJoins().get(1).getType());
        assertEquals("b", q.findTable("b").getName());
    }

    @Test
    public void parsesOtherStatements() throws Exception {
        SqlStatement ins = SqlStatement.parse("INSERT INTO people (name, age) VALUES ('Bob', ?)");
        assertEquals(StatementType.INSERT, ins.getType());
        InsertStatement i = (InsertStatement) ins.getStatement();
        assertEquals("people", i.getTable().getName());
        assertEquals("age", i.getColumns().get(1).getName());
        // In VALUES ('Bob', ?) the second value is a marker, so the second column reports
        // isParameter.
        assertTrue(i.getColumns().get(1).isParameter());

        SqlStatement upd = SqlStatement.parse("UPDATE people SET age = age + 1 WHERE name = 'Bob'");
        assertEquals(StatementType.UPDATE, upd.getType());
        assertNotNull(upd.getWhereClause());
        assertEquals(1, ((UpdateStatement) upd.getStatement()).getAssignments().size());

        SqlStatement del = SqlStatement.parse("DELETE FROM people WHERE id = 3");
        assertEquals(StatementType.DELETE, del.getType());
        assertEquals("people", del.getTable().getName());
        assertNotNull(del.getWhereClause());

        // EXEC takes name = value pairs, and the leading @ is dropped from the name, so the second
        // pair reads back as FileName.
        SqlStatement exec = SqlStatement.parse("EXEC CreateSchema TableName = 'people', @FileName = 'x.rsd'");
        assertTrue(exec.isProcedure());
        assertEquals("CreateSchema", exec.getProcedure().getName());
        ExecClause e = (ExecClause) exec.getStatement();
        assertEquals(2, e.getExpressions().size());
        assertEquals("FileName", ((ColumnRef) e.getExpressions().get(1)).getName());

        // This is the JDBC escape form in braces; its arguments are the ? marker and 'WEB'.
        SqlStatement call = SqlStatement.parse("{call GetOAuthAccessToken(?, 'WEB')}");
        assertTrue(call.isProcedure());
        assertEquals(2, ((CallClause) call.getStatement()).getArguments().size());

        SqlStatement create = SqlStatement.parse("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL)");
        assertNotNull(create.getCreate());
        assertEquals("t", create.getCreate().getTableName());
        assertEquals(2, create.getCreate().getColumns().size());
        // The length from VARCHAR(50) is kept as the text "50".
        assertEquals("50", create.getCreate().getColumns().get(1).size);
        // The table-level CONSTRAINT is not counted as a column, but it still marks id as the
        // primary key.
        SqlStatement named = SqlStatement.parse("CREATE TABLE t (id INT, name VARCHAR(20), CONSTRAINT pk_t PRIMARY KEY (id))");
        assertEquals(2, named.getCreate().getColumns().size());
        assertTrue(named.getCreate().getColumns().get(0).primaryKey);

        SqlStatement drop = SqlStatement.parse("DROP TABLE IF EXISTS t");
        assertTrue(drop.getDrop().isIfExists());
        SqlStatement alter = SqlStatement.parse("ALTER TABLE t ADD COLUMN c INT");
        assertEquals(AlterType.ADD_COLUMN, alter.getAlter().getAlterSpec().getOperation());

        SqlStatement merge = SqlStatement.parse("MERGE INTO t USING s ON t.id = s.id "
                + "WHEN MATCHED THEN UPDATE SET a = s.a WHEN NOT MATCHED THEN INSERT (id, a) VALUES (s.id, s.a)");
        assertEquals(2, ((MergeStatement) merge.getStatement()).getWhenClauses().size());

        assertEquals(StatementType.UPSERT, SqlStatement.parse("UPSERT INTO t (a) VALUES (1)").getType());
        assertTrue(SqlStatement.parse("NativeExecute 'select 1'").isDirect());
        // The #TEMP suffix inside the bracketed table name flags the statement as temporary.
        assertTrue(SqlStatement.parse("INSERT INTO [Orders#TEMP] (a) VALUES (1)").isTemporary());
    }

    @Test
    public void syntaxErrorsNameThePosition() {
        // Positions count characters from 1: the stray b follows "SELECT * FROM t WHERE a = 1 ",
        // which is 28 characters, so it sits at position 29.
        Exception e = assertThrows(Exception.class, () -> SqlStatement.parse("SELECT * FROM t WHERE a = 1 b"));
        assertTrue(e.getMessage().contains("position 29"), e.getMessage());
        // Position 11 is the F of FROM, which appears where a column was expected after the comma.
        e = assertThrows(Exception.class, () -> SqlStatement.parse("SELECT a, FROM t"));
        assertTrue(e.getMessage().contains("position 11"), e.getMessage());
        // An unterminated string literal is rejected.
        assertThrows(Exception.class, () -> SqlStatement.parse("SELECT 'open FROM t"));
        assertThrows(Exception.class, () -> SqlStatement.parse(""));
    }

    @Test
    public void evaluatesWhereOrderAndLimit() throws Exception {
        // Cid (19) fails age >= 20 and Zed fails the name test, which leaves Ann 50, Bob 62 and
        // Dee 80. ORDER BY uses the alias dbl, descending, and LIMIT 2 keeps Dee and Bob.
        List<Object[]> out = run("SELECT name, age * 2 AS dbl FROM people p WHERE p.age >= ? AND name <> 'Zed' "
                + "ORDER BY dbl DESC LIMIT 2", 20);
        assertEquals(2, out.size());
        assertArrayEquals(new Object[] {"Dee", 80}, out.get(0));
        assertArrayEquals(new Object[] {"Bob", 62}, out.get(1));

        // Bob is in Rome and Cid is under 20. Dee's null city makes NOT city = 'Rome' unknown, so
        // Dee is dropped too. Only Ann passes, because her text "25" compares as a number.
        out = run("SELECT * FROM people WHERE age BETWEEN 20 AND 40 AND NOT city = 'Rome'");
        assertEquals(1, out.size());
        assertEquals("Ann", out.get(0)[0]);

        // Ann and Cid are in Oslo, Paris matches no row, and Dee has a null city, giving three
        // rows; by name descending, Dee comes first.
        out = run("SELECT name FROM people WHERE city IN ('Oslo', 'Paris') OR city IS NULL ORDER BY name DESC");
        assertEquals(3, out.size());
        assertEquals("Dee", out.get(0)[0]);

        // 'r%' matches Rome, so LIKE ignores case here; Bob and Zed both live in Rome, and
        // DISTINCT folds them into one row.
        out = run("SELECT DISTINCT city FROM people WHERE city LIKE 'r%' ");
        assertEquals(1, out.size());
    }

    @Test
    public void evaluatesAggregates() throws Exception {
        // Oslo holds Ann "25" and Cid 19, so SUM is 44 and MAX(name) is Cid. Rome holds Bob 31 and
        // Zed 50, so SUM is 81 and MAX(name) is Zed. The null-city group has one row, so HAVING
        // drops it.
        List<Object[]> out = run("SELECT city, COUNT(*) AS n, SUM(age), MAX(name) FROM people "
                + "GROUP BY city HAVING COUNT(*) > 1 ORDER BY city");
        assertEquals(2, out.size());
        assertArrayEquals(new Object[] {"Oslo", 2, 44, "Cid"}, out.get(0));
        assertArrayEquals(new Object[] {"Rome", 2, 81, "Zed"}, out.get(1));

        // Without GROUP BY there is one result row. COUNT(city) skips Dee's null. AVG is
        // (25+31+19+40+50)/5 = 33, a BigDecimal with scale 0, because BigDecimal equals also
        // compares scale.
        out = run("SELECT COUNT(*), COUNT(city), COUNT(DISTINCT city), AVG(age) FROM people");
        assertArrayEquals(new Object[] {5, 4, 2, new java.math.BigDecimal("33")}, out.get(0));

        // An aggregate over no rows still yields one row: COUNT gives 0 and SUM gives null.
        out = run("SELECT COUNT(*), SUM(age) FROM people WHERE age > 100");
        assertArrayEquals(new Object[] {0, null}, out.get(0));
    }

    @Test
    public void evaluatesExpressionsAndFunctions() throws Exception {
        // Bob's age is 31, so CASE gives 'old' and CAST then || gives "31!". POWER returns a
        // Double, hence 8.0.
        List<Object[]> out = run("SELECT CASE WHEN age > 30 THEN 'old' ELSE 'young' END, "
                + "CAST(age AS VARCHAR) || '!', POWER(2, 3) FROM people WHERE name = 'Bob'");
        assertArrayEquals(new Object[] {"old", "31!", 8.0}, out.get(0));
        // Integer division by zero must fail with a message naming the division.
        Exception e = assertThrows(Exception.class, () -> run("SELECT age / 0 FROM people"));
        assertTrue(e.getMessage().contains("Divide by zero"), e.getMessage());
        // The error for an unknown column must name it.
        e = assertThrows(Exception.class, () -> run("SELECT nope FROM people"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
    }

    @Test
    public void cloneKeepsParametersApart() throws Exception {
        // A positional ? and a named @x count as two parameters.
        SqlStatement s = SqlStatement.parse("SELECT * FROM t WHERE a = ? AND b = @x");
        // Binding the clone must leave the original's parameter at null, so the two do not share
        // parameter objects.
        SqlStatement c = (SqlStatement) s.clone();
        c.setParameter(1, 5);
        // A named parameter is bound by its name without the @.
        c.setParameter("x", "y");
        assertEquals(2, c.getParameters().size());
        assertNull(s.getParameters().get(0).getObjectValue());
        assertEquals(5, c.getParameters().get(0).getObjectValue());
    }
}
