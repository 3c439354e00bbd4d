/*
 * Checks SQL from the model-based builders by running it on in-memory H2 through Jdbc. Optimistic
 * locking is switched on in the global config before each test and reset after, so inserts set
 * version 1 and updates match and raise it. The tests cover CRUD and by-field SQL on the H2
 * dialect, a builder subclass that upper-cases names, and MySQL DDL and back-quoted names run on
 * H2 in MySQL mode.
 */
package cn.bravelix.horm.dialect;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.dialect.sql.DefaultSqlBuilder;
import cn.bravelix.horm.dialect.sql.SqlBuilder;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.Member;
import cn.bravelix.horm.util.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelSqlTest {

    /**
     * Shared with FluentSqlTest; Member's age and tag are stored in age_years and code.
     */
    static final String TABLE = "CREATE TABLE t_member (id BIGINT PRIMARY KEY, user_name VARCHAR(40), age_years INT,"
            + " code VARCHAR(20), version INT, score INT, gmt_create TIMESTAMP, gmt_modify TIMESTAMP)";

    @BeforeEach
    void lockOn() {
        OrmConfig cfg = new OrmConfig();
        cfg.setOptimisticLockEnable(true);
        // The config is global, so every builder here sees locking on; reset puts back a default
        // OrmConfig so later tests are not affected.
        OrmConfigHolder.init(null, cfg);
    }

    @AfterEach
    void reset() {
        OrmConfigHolder.init(null, new OrmConfig());
    }

    static Object[] params(Pair p) {
        return (Object[]) p.getSecond();
    }

    /** Insert, batch insert, versioned update with a nullable field, delete, by-field SQL, run on H2. */
    @Test
    @SuppressWarnings("unchecked")
    void crudOnH2() throws Exception {
        SqlBuilder b = DialectFactory.createDialect("h2").getSqlBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:crud")) {
            Jdbc.update(c, TABLE);
            Member ann = Member.of(1, "ann", 30);
            Pair ins = b.buildInsertSQL(ann);
            assertEquals(1, Jdbc.update(c, (String) ins.getFirst(), params(ins)));
            // Building the insert set the bean's own version to 1.
            assertEquals(1, ann.getVersion());
            Pair batch = b.buildBatchInsertSQL(List.of(Member.of(2, "bob", 40), Member.of(3, "cid", 50)));
            assertEquals(2, Jdbc.batch(c, (String) batch.getFirst(), (List<Object[]>) batch.getSecond()).length);

            // Listing age as nullable makes the update write its null; the query below reads age
            // back as null.
            ann.setAge(null);
            ann.getNullableFields().add("age");
            Pair up = b.buildUpdateSQL(ann);
            assertEquals(1, Jdbc.update(c, (String) up.getFirst(), params(up)));
            // The update raised the bean's version from 1 to 2.
            assertEquals(2, ann.getVersion());
            Member stale = Member.of(1, "stale", 9);
            stale.setVersion(1);
            Pair staleUp = b.buildUpdateSQL(stale);
            // Row 1 is now at version 2, so the stale copy with version 1 matches nothing.
            assertEquals(0, Jdbc.update(c, (String) staleUp.getFirst(), params(staleUp)));

            // Selects four fields for id 1 in this order and gets ann, null age, version 2 and
            // code C1.
            Pair q = b.buildQueryByFieldSQL(List.of(Pair.of("id", 1L)), Member.class, new String[]{"userName", "age", "version", "code"});
            assertEquals(List.of(Arrays.asList("ann", null, 2, "C1")), Jdbc.query(c, (String) q.getFirst(), params(q)));
            // The batch-inserted rows also got version 1.
            assertEquals(List.of(1, 1), Jdbc.query(c, "SELECT version FROM t_member WHERE id > 1").stream().map(r -> r.get(0)).toList());

            Member two = Member.of(2, null, null);
            // The delete needs only the key; name and age are null.
            Pair del = b.buildDeleteSQL(two);
            assertEquals(1, Jdbc.update(c, (String) del.getFirst(), params(del)));
            // Removes cid, the only row aged 50 left after bob's delete.
            Pair delBy = b.buildDeleteByFieldSQL(List.of(Pair.of("userName", "cid"), Pair.of("age", 50)), Member.class);
            assertEquals(1, Jdbc.update(c, (String) delBy.getFirst(), params(delBy)));
            assertEquals(List.of(List.of(1L, "ann")),
                    Jdbc.query(c, b.buildSimpleQuery(Member.class, new String[]{"id", "userName"})));
            assertEquals("t_member", b.getTable(Member.class));
            assertEquals("age_years", b.getTableColumn(Member.class, "age"));
            // A Member with no id cannot build a delete and gets HORMException.
            assertThrows(HORMException.class, () -> b.buildDeleteSQL(new Member()));
        }
    }

    /** A builder that upper-cases names still finds the key fields: update and delete touch one row. */
    @Test
    void upperCaseBuilderKeepsTheKey() throws Exception {
        // An anonymous subclass that turns on upper-case names.
        SqlBuilder b = new DefaultSqlBuilder() {
            @Override
            protected boolean toUpperCase() {
                return true;
            }
        };
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:upper")) {
            Jdbc.update(c, TABLE);
            Member ann = Member.of(1, "ann", 30);
            for (Member m : List.of(ann, Member.of(2, "bob", 40))) {
                Pair ins = b.buildInsertSQL(m);
                Jdbc.update(c, (String) ins.getFirst(), params(ins));
            }
            Pair up = b.buildUpdateSQL(ann);
            assertEquals(1, Jdbc.update(c, (String) up.getFirst(), params(up)));
            Pair del = b.buildDeleteSQL(ann);
            assertEquals(1, Jdbc.update(c, (String) del.getFirst(), params(del)));
            // Only bob is left, still at version 1, so the update and the delete each touched only
            // ann's row.
            assertEquals(List.of(List.of(2L, 1)), Jdbc.query(c, "SELECT id, version FROM t_member"));
        }
    }

    /** MySQL quotes names and writes CREATE TABLE; both run on H2 in MySQL mode. */
    @Test
    void mySqlDdlAndQuoting() throws Exception {
        SqlBuilder b = DialectFactory.createDialect(EnumDbType.MYSQL).getSqlBuilder();
        // First statement of the DDL array.
        String ddl = b.buildCreateTableDDL(Member.class)[0];
        // The nullable int column is written with DEFAULT NULL, and the table comment goes in
        // COMMENT=.
        assertTrue(ddl.contains("`score` int DEFAULT NULL,"), ddl);
        assertTrue(ddl.contains("COMMENT='members'"), ddl);
        // The H2 dialect's builder throws for DDL.
        assertThrows(UnsupportedOperationException.class, () -> DialectFactory.createDialect("h2").getSqlBuilder().buildCreateTableDDL(Member.class));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:my;MODE=MySQL")) {
            Jdbc.update(c, ddl);
            Pair ins = b.buildInsertSQL(Member.of(7, "ann", 3));
            assertTrue(((String) ins.getFirst()).startsWith("INSERT INTO `t_member`(`id`,`user_name`"));
            Jdbc.update(c, (String) ins.getFirst(), params(ins));
            // After the insert the row holds code C7 and version 1.
            assertEquals(List.of(List.of("C7", 1)), Jdbc.query(c, "SELECT code, version FROM t_member"));
        }
    }
}
