/*
 * Checks how each dialect's SqlBuilder turns a query into a count statement, a page statement and
 * the paging parameters, returned in that order in a Tuple. One parameterized test runs that
 * output on five in-process databases over JDBC and checks the count and the rows. The other
 * compares the text for databases that cannot run here. A caller binds the query's own parameters
 * first and then appends the paging parameters for the page statement.
 */
package cn.bravelix.horm.dialect;

import cn.bravelix.horm.dialect.sql.SqlBuilder;
import cn.bravelix.horm.util.Tuple;
import cn.bravelix.horm.exception.HORMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PagingTest {

    static {
        // Set in a static block so it is in place before any Derby driver class loads. Derby then
        // writes its log under target instead of the working directory.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** Page 2 of 3 rows of a statement with its own parameter, and its count, on each in-process database. */
    @ParameterizedTest
    @CsvSource({"h2, jdbc:h2:mem:paging", "hsqldb, jdbc:hsqldb:mem:paging", "sqlite, jdbc:sqlite::memory:",
            "derby, jdbc:derby:memory:paging;create=true", "duckdb, jdbc:duckdb:"})
    void pagesRunOnTheDatabase(String db, String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            Jdbc.update(c, "CREATE TABLE pg_item (id INT, name VARCHAR(20))");
            for (int i = 1; i <= 7; i++) {
                Jdbc.update(c, "INSERT INTO pg_item (id, name) VALUES (?, ?)", i, "n" + i);
            }
            SqlBuilder builder = DialectFactory.createDialect(db).getSqlBuilder();
            // Asks for page 2, of size 3, of the rows with id > 1. Those ids are 2 to 7, so the
            // page skips 2, 3 and 4 and holds 5, 6 and 7.
            Tuple t = builder.buildPaginatorSql("SELECT id FROM pg_item WHERE id > ? ORDER BY id", 2, 3);

            // The count statement takes only the query's own parameter, here 1, and counts the six
            // ids above 1.
            List<List<Object>> count = Jdbc.query(c, (String) t.get(0), 1);
            assertEquals(6, ((Number) count.get(0).get(0)).intValue());

            List<Object> params = new ArrayList<>(List.of(1));
            // The paging values follow the query's parameter, so the list is 1 and then the
            // Object[] the dialect put in slot 2.
            params.addAll(Arrays.asList((Object[]) t.get(2)));
            List<Integer> ids = new ArrayList<>();
            for (List<Object> row : Jdbc.query(c, (String) t.get(1), params.toArray())) {
                ids.add(((Number) row.get(0)).intValue());
            }
            assertEquals(List.of(5, 6, 7), ids);

            // The validation query must return exactly one row on each database.
            assertEquals(1, Jdbc.query(c, builder.buildValidateQuery()).size());
        }
    }

    /** The databases not at hand, read against their documented syntax. */
    @Test
    void pagesOfOtherDatabases() {
        Tuple oracle = DialectFactory.createDialect("oracle").getSqlBuilder().buildPaginatorSql("SELECT id FROM t", 3, 10);
        assertEquals("SELECT COUNT(1) AS totalCount FROM (SELECT id FROM t) temp", oracle.get(0));
        assertEquals("SELECT id FROM t OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", oracle.get(1));
        // Page 3 of size 10 gives offset (3 - 1) * 10 = 20 and then the fetch size 10, matching
        // the two placeholders in order.
        assertArrayEquals(new Object[]{20, 10}, (Object[]) oracle.get(2));
        assertEquals("select 1 from dual", DialectFactory.createDialect("dameng").getSqlBuilder().buildValidateQuery());
        assertEquals("select 1 from sysibm.sysdummy1", DialectFactory.createDialect("db2").getSqlBuilder().buildValidateQuery());

        SqlBuilder mssql = DialectFactory.createDialect("sqlserver").getSqlBuilder();
        Tuple unordered = mssql.buildPaginatorSql("SELECT id FROM t", 1, 10);
        // Without an ORDER BY, SQL Server cannot use OFFSET, so ORDER BY (SELECT NULL) is added.
        // In the count subquery it keeps OFFSET 0 ROWS, because SQL Server allows ORDER BY in a
        // derived table only with OFFSET or TOP.
        assertEquals("SELECT COUNT(1) AS totalCount FROM (SELECT id FROM t ORDER BY (SELECT NULL) OFFSET 0 ROWS) temp", unordered.get(0));
        assertEquals("SELECT id FROM t ORDER BY (SELECT NULL) OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", unordered.get(1));
        assertEquals("SELECT id FROM t ORDER BY id OFFSET ? ROWS FETCH NEXT ? ROWS ONLY",
                mssql.buildPaginatorSql("SELECT id FROM t ORDER BY id", 1, 10).get(1));
        assertEquals("SELECT 1", mssql.buildValidateQuery());

        Tuple ch = DialectFactory.createDialect("clickhouse").getSqlBuilder().buildPaginatorSql("SELECT id FROM t", 2, 5);
        // The expected text ends with a space. Page 2 of size 5 binds offset 5 and then size 5 for
        // LIMIT ?, ?.
        assertEquals("SELECT id FROM t LIMIT ?, ? ", ch.get(1));
        assertArrayEquals(new Object[]{5, 5}, (Object[]) ch.get(2));

        // Dialect names are matched as given: the lower-case names above work, while mixed-case
        // MySQL throws HORMException.
        assertThrows(HORMException.class, () -> DialectFactory.createDialect("MySQL"));
    }
}
