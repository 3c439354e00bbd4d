package cn.bravelix.horm.dialect;

import cn.bravelix.horm.dialect.sql.SqlBuilder;
import cn.bravelix.horm.util.Tuple;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PagingTest {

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
            Tuple t = builder.buildPaginatorSql("SELECT id FROM pg_item WHERE id > ? ORDER BY id", 2, 3);

            List<List<Object>> count = Jdbc.query(c, (String) t.get(0), 1);
            assertEquals(6, ((Number) count.get(0).get(0)).intValue());

            List<Object> params = new ArrayList<>(List.of(1));
            params.addAll(Arrays.asList((Object[]) t.get(2)));
            List<Integer> ids = new ArrayList<>();
            for (List<Object> row : Jdbc.query(c, (String) t.get(1), params.toArray())) {
                ids.add(((Number) row.get(0)).intValue());
            }
            assertEquals(List.of(5, 6, 7), ids);

            assertEquals(1, Jdbc.query(c, builder.buildValidateQuery()).size());
        }
    }
}
