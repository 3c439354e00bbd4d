/*
 * Runs SQL built by the fluent helpers against in-memory H2 through Jdbc and checks the rows.
 * fsOnH2 drives FS over the Member model and ModelSqlTest's t_member table, mixing field names and
 * getter references. plainFsOnH2 drives PlainFS over a table named from three parts. Select
 * helpers return a Tuple of SQL, parameters and, for single-field selects, the result type; the
 * other helpers return a Pair of SQL and parameters.
 */
package cn.bravelix.horm.dialect;

import cn.bravelix.horm.core.common.OrderBy;
import cn.bravelix.horm.dialect.fs.FS;
import cn.bravelix.horm.dialect.fs.PlainFS;
import cn.bravelix.horm.dialect.sql.DefaultFlusentSqlBuildHelper;
import cn.bravelix.horm.dialect.sql.DefaultPlainFlusentSqlBuildHelper;
import cn.bravelix.horm.model.Member;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.Tuple;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class FluentSqlTest {

    /**
     * Unpacks a select Tuple: slot 0 is the SQL and slot 1 the parameter array.
     */
    static List<List<Object>> select(Connection c, Tuple t) throws Exception {
        return Jdbc.query(c, (String) t.get(0), (Object[]) t.get(1));
    }

    static int run(Connection c, Pair p) throws Exception {
        return Jdbc.update(c, (String) p.getFirst(), (Object[]) p.getSecond());
    }

    /**
     * Keeps the first column of each row.
     */
    static List<Object> column(List<List<Object>> rows) {
        return rows.stream().map(r -> r.get(0)).toList();
    }

    /** FS with getter references: writes (insert, batch, update forms, delete) and reads (select forms), on H2. */
    @Test
    @SuppressWarnings("unchecked")
    void fsOnH2() throws Exception {
        // Each test uses its own named in-memory database, which lives only while this connection
        // is open.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:fs")) {
            Jdbc.update(c, ModelSqlTest.TABLE);
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildInsertSQL(FS.of(Member.class).set(Member.of(1, "ann", 30)))));
            // Field-by-field insert mixing a field name, a getter reference and a property name;
            // bob gets no age.
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildInsertSQL(FS.of(Member.class).set("id", 2L).set(Member::getUserName, "bob").set("score", 10))));
            Pair batch = DefaultFlusentSqlBuildHelper.buildBatchInsertSQL(FS.of(Member.class)
                    .setDataList(List.of(Member.of(3, "cid", 50), Member.of(4, "dan", 50), Member.of(5, "eve", 60))));
            Jdbc.batch(c, (String) batch.getFirst(), (List<Object[]>) batch.getSecond());
            // All five rows carry both timestamps after the three kinds of insert.
            assertEquals(5L, Jdbc.query(c, "SELECT COUNT(*) FROM t_member WHERE gmt_create IS NOT NULL AND gmt_modify IS NOT NULL").get(0).get(0));

            // Ages 50 or 60 are cid, dan and eve. By name descending that is eve, dan, cid, and
            // limit(1, 2) skips one and takes two, giving dan, cid.
            assertEquals(List.of("dan", "cid"), column(select(c, DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class)
                    .select(Member::getUserName).where(Member::getAge, 50).or("age", 60).order("userName desc").limit(1, 2)))));
            // Distinct non-null ages in order are 30, 50 and 60; bob's missing age is left out.
            assertEquals(List.of(30, 50, 60), column(select(c, DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class)
                    .distinct().select("age").where().notNull("age").order("age")))));
            Tuple single = DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class).singleField(Member::getUserName).where("id", 2L));
            // singleField puts the field's Java type in slot 2.
            assertEquals(String.class, single.get(2));
            assertEquals(List.of("bob"), column(select(c, single)));
            // Ages above 40 are 50, 50 and 60, so the count is three rows.
            Pair count = DefaultFlusentSqlBuildHelper.buildCountSQL(FS.of(Member.class).count().where("age").gt(40));
            assertEquals(3L, Jdbc.query(c, (String) count.getFirst(), (Object[]) count.getSecond()).get(0).get(0));
            // Ids in descending order with top(2) give 5 then 4.
            assertEquals(List.of(5L, 4L), column(select(c, DefaultFlusentSqlBuildHelper.buildSelectTopSQL(FS.of(Member.class)
                    .select("id").where("age").gt(0).order("id", OrderBy.DESC).top(2)))));
            // Groups above 40: two members aged 50 and one aged 60; H2 returns COUNT(*) as a Long.
            assertEquals(List.of(List.of(50, 2L), List.of(60, 1L)), select(c, DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class)
                    .select("age").selectExp("COUNT(*)").where("age").gt(40).groupBy(Member::getAge).order("age"))));

            // Row 2 (bob) becomes zed, score 10 + 5 = 15, and its tag is set to null.
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildUpdateSQL(FS.of(Member.class)
                    .set(Member::getUserName, "zed").inc(Member::getScore, 5).setNull(Member::getTag).where(Member::getId, 2L))));
            // dec with no amount takes one off, 15 to 14, as the read below shows.
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildUpdateSQL(FS.of(Member.class).dec("score").where("id", 2L))));
            Member m = new Member();
            m.setVersion(7);
            // setExp writes raw SQL, so ann's 30 becomes 31; set(m) writes only what m holds,
            // version 7, and leaves the name ann.
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildUpdateSQL(FS.of(Member.class)
                    .setExp("age", "age_years + 1").set(m).where("id", 1L))));
            // Row 1's code column holds C1 for its tag; row 2's is null after setNull.
            assertEquals(List.of(Arrays.asList(31, 7, "C1", "ann", 0), Arrays.asList(null, null, null, "zed", 14)),
                    Jdbc.query(c, "SELECT age_years, version, code, user_name, score FROM t_member WHERE id < 3 ORDER BY id"));
            Member probe = new Member();
            probe.setTag("c1");
            // A probe bean turns its set fields into conditions. tag "c1" matches the stored C1,
            // so the condition value goes through the same conversion as on write.
            assertEquals(List.of(1L), column(select(c, DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class).select("id").where(probe)))));
            assertEquals(List.of(1L), column(select(c, DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(Member.class).select("id").where("id").gt(0).andEq(Member::getTag, "c1")))));
            // An empty IN list deletes no rows instead of failing.
            assertEquals(0, run(c, DefaultFlusentSqlBuildHelper.buildDeleteSQL(FS.of(Member.class).where("id").gt(0).andIn("id", List.of()))));
            assertEquals(2, run(c, DefaultFlusentSqlBuildHelper.buildDeleteSQL(FS.of(Member.class).where("id").in(4L, 5L))));
            // Delete by bean uses its key, id 3.
            assertEquals(1, run(c, DefaultFlusentSqlBuildHelper.buildDeleteSQL(FS.of(Member.class).set(Member.of(3, "cid", null)))));
            // Only ann and zed are left.
            assertEquals(List.of(1L, 2L), column(Jdbc.query(c, "SELECT id FROM t_member ORDER BY id")));
        }
    }

    /** PlainFS on a table named from prefix, name and postfix. */
    @Test
    void plainFsOnH2() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:plain")) {
            // The table name is the prefix, the name and the postfix joined, as each PlainFS.of
            // call below builds it.
            Jdbc.update(c, "CREATE TABLE p_item_01 (id INT, name VARCHAR(20), n INT)");
            for (int i = 1; i <= 3; i++) {
                assertEquals(1, run(c, DefaultPlainFlusentSqlBuildHelper.buildInsertSQL(PlainFS.of("p_", "item", "_01").set("id", i).set("name", "x" + i).set("n", i))));
            }
            // n of row 1 becomes 1 + 10 = 11.
            assertEquals(1, run(c, DefaultPlainFlusentSqlBuildHelper.buildUpdateSQL(PlainFS.of("p_", "item", "_01").inc("n", 10).where("id", 1))));
            assertEquals(1, run(c, DefaultPlainFlusentSqlBuildHelper.buildUpdateSQL(PlainFS.of("p_", "item", "_01").set("name", "y").where("id", 2))));
            assertEquals(1, run(c, DefaultPlainFlusentSqlBuildHelper.buildDeleteSQL(PlainFS.of("p_", "item", "_01").where("id", 3))));
            // n above 1 matches row 1 (11) and row 2 (2); row 3 is gone.
            Pair count = DefaultPlainFlusentSqlBuildHelper.buildCountSQL(PlainFS.of("p_", "item", "_01").count().where("n").gt(1));
            assertEquals(2L, Jdbc.query(c, (String) count.getFirst(), (Object[]) count.getSecond()).get(0).get(0));
            Tuple rows = DefaultPlainFlusentSqlBuildHelper.buildSelectSQL(PlainFS.of("p_", "item", "_01").select("name", "n").order("id desc"));
            // By id descending: row 2 (y, 2), then row 1 (x1, 11).
            assertEquals(List.of(List.of("y", 2), List.of("x1", 11)), select(c, rows));
            PlainFS upper = PlainFS.of("p_", "item", "_01");
            // Registers a handler for the name column on this PlainFS only, so its name values go
            // through Member.Upper.
            upper.getTypeHandlerMap().put("name", new Member.Upper());
            assertEquals(1, run(c, DefaultPlainFlusentSqlBuildHelper.buildInsertSQL(upper.set("id", 4).set("name", "z").set("n", 4))));
            Pair z = DefaultPlainFlusentSqlBuildHelper.buildCountSQL(upper.count().where("id").gt(0).andEq("name", "z"));
            // The count finds z, so where values use the same handler conversion as the inserted
            // value.
            assertEquals(1L, Jdbc.query(c, (String) z.getFirst(), (Object[]) z.getSecond()).get(0).get(0));
            // andIn with no values matches nothing, so the count is 0.
            Pair none = DefaultPlainFlusentSqlBuildHelper.buildCountSQL(PlainFS.of("p_", "item", "_01").count().where("id").gt(0).andIn("id"));
            assertEquals(0L, Jdbc.query(c, (String) none.getFirst(), (Object[]) none.getSecond()).get(0).get(0));
            // A name alone, with no prefix or postfix, still yields a table name.
            assertNotNull(PlainFS.of("item").getTableName());
        }
    }
}
