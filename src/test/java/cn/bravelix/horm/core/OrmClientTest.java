/*
 * Integration checks that start the client once against an in-memory H2 database through
 * CommonStarter. They then run queries, updates, SQL files, builder and fluent SQL, paging,
 * transactions, statement statistics and the Guava cache kit through it. Every test shares the
 * client_user table, which start creates and clear empties before each test. The insert helper
 * binds the level through LevelHandler, so it is stored in lower case. The User bean maps
 * user_name, the level handler and a version column used for optimistic locking.
 */
package cn.bravelix.horm.core;

import cn.bravelix.horm.cache.CacheKitManager;
import cn.bravelix.horm.cache.ICacheKit;
import cn.bravelix.horm.cache.impl.GuavaCacheConfig;
import cn.bravelix.horm.cache.impl.GuavaCacheKit;
import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.core.common.TypedParameter;
import cn.bravelix.horm.core.stat.SqlExecutedHandler;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.anno.Column;
import cn.bravelix.horm.model.anno.Table;
import cn.bravelix.horm.model.anno.Version;
import cn.bravelix.horm.core.model.Shelf;
import cn.bravelix.horm.dialect.fs.FS;
import cn.bravelix.horm.dialect.sql.DefaultFlusentSqlBuildHelper;
import cn.bravelix.horm.dialect.sql.SqlBuilder;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.starter.CommonStarter;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.Tuple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class OrmClientTest {

    public enum Level { LOW, HIGH }

    /** Stores a Level as its name in lower case. */
    public static class LevelHandler implements TypeHandler<Level> {
        @Override
        public void setParameter(PreparedStatement ps, int index, Level parameter) throws SQLException {
            // For example, HIGH is written as 'high'; a null parameter makes name() throw
            // NullPointerException.
            ps.setString(index, parameter.name().toLowerCase());
        }

        @Override
        public Level getResult(ResultSet rs, String columnLabel) throws SQLException {
            // Reverses setParameter: 'high' reads back as HIGH. Stored text that names no constant
            // makes valueOf throw IllegalArgumentException, and a SQL NULL throws
            // NullPointerException.
            return Level.valueOf(rs.getString(columnLabel).toUpperCase());
        }
    }

    /**
     * Fields without a column name (id, age, score) are read from columns of the same name, as the
     * asserts on age and score show.
     */
    @Table("client_user")
    public static class User {
        private Long id;
        /**
         * The column differs from the field, so reads and builder SQL use user_name while fluent
         * conditions use userName.
         */
        @Column(column = "user_name")
        private String userName;
        private int age;
        private BigDecimal score;
        /**
         * Level goes through LevelHandler both ways; the raw read in rowsAsBeansRecordsAndScalars
         * returns the stored 'high'.
         */
        @Column(typeHandler = LevelHandler.class)
        private Level level;
        /**
         * With optimistic-lock-enable on, the builder sets this to 1 on insert and matches and
         * raises it on update, so a stale copy updates 0 rows.
         */
        @Version
        private Integer version;
    }

    /** Keeps what the statement statistics report (registered in META-INF/services). */
    public static class RecordingHandler implements SqlExecutedHandler {
        /**
         * The lists are static because the handler is instantiated through the services file, so
         * they are the only way to read its reports. CopyOnWriteArrayList lets adds from any
         * thread be read without locking.
         */
        static final List<String> DONE = new CopyOnWriteArrayList<>();
        static final List<String> TIMEOUT = new CopyOnWriteArrayList<>();

        @Override
        public void onTimeout(String dataSourceName, String nativeSql, long timeoutMs) {
            TIMEOUT.add(nativeSql);
        }

        @Override
        public void onDone(String dataSourceName, String nativeSql, Long time, Throwable error) {
            DONE.add(nativeSql);
        }
    }

    /**
     * Shared by every test; start sets it once from the default client the starter registers.
     */
    static TransactionSupportOrmClient client;

    @BeforeAll
    static void start() {
        Properties p = new Properties();
        p.setProperty("horm.config.datasource.default-dbtype", "h2");
        p.setProperty("horm.config.datasource.default-driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
        // made in start stays for all tests.
        p.setProperty("horm.config.datasource.default-url", "jdbc:h2:mem:client;DB_CLOSE_DELAY=-1");
        // The statistics test depends on this switch and on the threshold set below.
        p.setProperty("horm.config.sql-stat-open", "true");
        p.setProperty("horm.config.optimistic-lock-enable", "true");
        // Together with the scan package, this makes Shelf's metadata build during start, which
        // the SEEN check relies on.
        p.setProperty("horm.config.cache-model-on-start", "true");
        p.setProperty("horm.config.model-scan-package", "cn.bravelix.horm.core.model");
        // The 500 ms pause in statisticsReportSlowAndDoneStatements runs past this threshold of
        // 200, so it should reach onTimeout.
        p.setProperty("horm.config.sql-execute-time-threshold", "200");
        // Default isolation for transactions; the transactions test expects H2 to report
        // SERIALIZABLE.
        p.setProperty("horm.config.transaction-isolation", String.valueOf(Connection.TRANSACTION_SERIALIZABLE));
        new CommonStarter(p).start();
        // SeenStrategy logs the class name and then each field as metadata is built, so this exact
        // list shows Shelf was converted once during start.
        assertEquals(List.of("Shelf", "label"), Shelf.SEEN);
        // The cast holds only if the default client is a TransactionSupportOrmClient; the
        // transactions test needs its transaction methods.
        client = (TransactionSupportOrmClient) SqlClient.getDefaultClient();
        client.execute("CREATE TABLE IF NOT EXISTS client_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(50),"
                + " age INT, score DECIMAL(8,2), level VARCHAR(10), version INT)", null);
    }

    @BeforeEach
    void clear() {
        // Each test starts from an empty table; ids keep growing, because DELETE does not reset
        // AUTO_INCREMENT.
        client.update("DELETE FROM client_user", null);
    }

    /**
     * Returns the generated key, which is a Long per the first test. The level goes as a
     * TypedParameter so its handler writes the lower-case name; the other values bind as plain
     * objects, and score is always 1.50.
     */
    private static Object insert(String name, int age, Level level) {
        TypedParameter tp = new TypedParameter();
        tp.setParameter(level);
        tp.setTypeHandler(new LevelHandler());
        return client.insertForRetrieval("INSERT INTO client_user (user_name, age, score, level) VALUES (?, ?, ?, ?)",
                new Object[]{name, age, new BigDecimal("1.50"), tp});
    }

    /**
     * The client converts COUNT(*) to int.
     */
    private static int count() {
        return client.queryFirstForSingleColumn("SELECT COUNT(*) FROM client_user", null, int.class);
    }

    @Test
    void rowsAsBeansRecordsAndScalars() {
        Object id = insert("ann", 30, Level.HIGH);
        assertInstanceOf(Long.class, id);
        insert("bob", 20, Level.LOW);

        // ORDER BY age puts bob (20) at index 0 and ann (30) at index 1.
        List<User> users = client.queryList("SELECT * FROM client_user ORDER BY age", null, User.class);
        assertEquals("bob", users.get(0).userName);
        assertEquals(20, users.get(0).age);
        assertEquals(Level.LOW, users.get(0).level);
        assertEquals(new BigDecimal("1.50"), users.get(1).score);
        // Reading the raw column skips the handler and shows the stored lower-case text.
        assertEquals("high", client.queryFirstForSingleColumn("SELECT level FROM client_user WHERE id = ?", new Object[]{id}, String.class));

        Record r = client.queryRecord("SELECT user_name, age FROM client_user WHERE id = ?", new Object[]{id});
        assertEquals("ann", r.get("user_name"));
        // H2 reports unquoted names in upper case and the Record keeps select order. The
        // get("user_name") above still works, so lookup does not depend on that case.
        assertEquals(List.of("USER_NAME", "AGE"), List.copyOf(r.getColumnNames()));
        // No matching row gives null, not an empty Record.
        assertNull(client.queryRecord("SELECT * FROM client_user WHERE id = -1", null));
        assertEquals(2, client.queryRecords("SELECT * FROM client_user", null).size());

        String countSql = "SELECT COUNT(*) FROM client_user";
        // The same count of 2 is converted to each primitive and boxed number type in this list.
        for (Class<?> c : List.of(int.class, byte.class, Short.class, long.class, Float.class, double.class, BigInteger.class, BigDecimal.class)) {
            assertEquals(2, ((Number) client.queryFirstForSingleColumn(countSql, null, c)).intValue(), c.getName());
        }
        assertEquals("2", client.queryFirstForSingleColumn(countSql, null, String.class));
        // A count of 2 converts to true.
        assertTrue(client.queryFirstForSingleColumn(countSql, null, boolean.class));
        assertEquals('x', client.queryFirstForSingleColumn("SELECT 'x'", null, char.class));
        assertInstanceOf(Date.class, client.queryFirstForSingleColumn("SELECT CURRENT_TIMESTAMP", null, Date.class));
        // No row gives null for a boxed target type.
        assertNull(client.queryFirstForSingleColumn("SELECT age FROM client_user WHERE id = -1", null, Integer.class));
        assertEquals(List.of(20, 30), client.queryListForSingleColumn("SELECT age FROM client_user ORDER BY age", null, Integer.class));
        // 'x' cannot become an int, and the client reports that as HORMException.
        assertThrows(HORMException.class, () -> client.queryFirstForSingleColumn("SELECT 'x'", null, int.class));
    }

    @Test
    void updatesAndSqlFiles() {
        Object annId = insert("ann", 30, Level.HIGH);
        insert("bob", 20, Level.LOW);
        // Both rows get one year older: ann is now 31 and bob 21.
        assertEquals(2, client.update("UPDATE client_user SET age = age + 1", null));

        Map<String, Object> params = Map.of("age", 25, "name", "anna");
        // Both SQL files are classpath resources parsed with the SYSTEM syntax. The asserts show
        // that rename changes one row's name to anna, and that older then returns only that row
        // (age 31).
        ClasspathSqlResource older = new ClasspathSqlResource("horm-test/start/older.sql", ParseSqlType.SYSTEM.getType());
        ClasspathSqlResource rename = new ClasspathSqlResource("horm-test/start/rename.sql", ParseSqlType.SYSTEM.getType());
        assertEquals(1, client.update(rename, params));
        assertEquals("anna", client.queryFirst(older, params, User.class).userName);
        assertEquals(1, client.queryList(older, params, User.class).size());
        assertEquals(1, client.queryRecords(older, params).size());
        assertEquals(31, (Integer) client.queryRecord(older, params).get("AGE"));
        // The single row's first column is its id, so it equals the key insert returned for ann.
        assertEquals(annId, client.queryFirstForSingleColumn(older, params, Long.class));
        assertEquals(List.of(annId), client.queryListForSingleColumn(older, params, Long.class));
        assertEquals(1, client.queryPage(older, 1, 10, params).getTotalRow());
        assertEquals(1, client.queryPage(older, 1, 10, params, User.class).getList().size());
        // An update gives false, as JDBC execute does when there is no result set.
        assertFalse(client.execute(rename, params));

        // #IF keeps the AND clause only when age is not nil, and #{age} becomes a ? whose value
        // goes to the parameter array. Slot 0 of the Tuple is the SQL and slot 1 is {25}.
        Tuple t = client.parseSql("SELECT * FROM client_user WHERE 1 = 1 #IF(age != nil) AND age > #{age} #END", ParseSqlType.SYSTEM.getType(), params);
        assertArrayEquals(new Object[]{25}, (Object[]) t.getObject(1));
        assertEquals(1, client.queryRecords((String) t.getObject(0), (Object[]) t.getObject(1)).size());

        // Only ann (31) is older than 25; bob is 21.
        assertEquals(1, client.delete("DELETE FROM client_user WHERE age > ?", new Object[]{25}));
        // True because SELECT produces a result set; the DELETE below gives false.
        assertTrue(client.execute("SELECT 1", null));
        assertFalse(client.execute("DELETE FROM client_user", null));
        assertEquals(0, count());
        // A missing table surfaces as HORMException.
        assertThrows(HORMException.class, () -> client.update("UPDATE no_table SET x = 1", null));
    }

    @Test
    void builderSqlRunsThroughTheClient() {
        SqlBuilder builder = client.getDialect().getSqlBuilder();
        User u = new User();
        u.userName = "cy";
        u.age = 40;
        u.level = Level.HIGH;
        // The Pair holds the SQL first and the parameter array second.
        Pair insert = builder.buildInsertSQL(u);
        Object id = client.insertForRetrieval((String) insert.getFirst(), (Object[]) insert.getSecond());

        // Tuple slot 0 holds the SQL and slot 1 the parameters; the condition names the field
        // userName, not the column.
        Tuple select = DefaultFlusentSqlBuildHelper.buildSelectSQL(FS.of(User.class).where("userName", "cy"));
        User stored = client.queryList((String) select.get(0), (Object[]) select.get(1), User.class).get(0);
        // A second read gives a separate bean with the same version 1; it plays the stale copy.
        User stale = client.queryList((String) select.get(0), (Object[]) select.get(1), User.class).get(0);
        assertEquals(id, stored.id);
        assertEquals(Level.HIGH, stored.level);
        // The insert set version to 1 because optimistic locking is on.
        assertEquals(1, stored.version);

        stored.age = 41;
        Pair update = builder.buildUpdateSQL(stored);
        // Matches version 1 and raises it to 2, so one row changes.
        assertEquals(1, client.update((String) update.getFirst(), (Object[]) update.getSecond()));
        stale.age = 50;
        update = builder.buildUpdateSQL(stale);
        // stale still carries version 1, which no longer matches, so 0 rows change and age stays
        // 41.
        assertEquals(0, client.update((String) update.getFirst(), (Object[]) update.getSecond()));
        assertEquals(List.of(41), client.queryListForSingleColumn("SELECT age FROM client_user", null, int.class));

        // The delete is built from the stored bean and removes its one row.
        Pair delete = builder.buildDeleteSQL(stored);
        assertEquals(1, client.delete((String) delete.getFirst(), (Object[]) delete.getSecond()));
        assertEquals(0, count());
    }

    @Test
    void pages() {
        for (int i = 1; i <= 5; i++) {
            insert("u" + i, i, Level.LOW);
        }
        // Page 2 of size 2 over ages 1 to 5: five rows make 3 pages, and page 2 starts at age 3
        // and holds 2 rows.
        Page<User> page = client.queryPage("SELECT * FROM client_user WHERE age > ? ORDER BY age", 2, 2, new Object[]{0}, User.class);
        assertEquals(5, page.getTotalRow());
        assertEquals(3, page.getTotalPage());
        assertEquals(3, page.getList().get(0).age);
        assertEquals(2, page.getList().size());
        // Page 3 of size 2 holds only the fifth row; a lower-case "age" key still finds the value
        // in the Record.
        Page<Record> last = client.queryPage("SELECT * FROM client_user ORDER BY age", 3, 2, null);
        assertEquals(1, last.getList().size());
        assertEquals(5, (Integer) last.getList().get(0).get("age"));
    }

    @Test
    void transactions() throws Exception {
        client.startTransaction();
        assertTrue(client.isInTransaction());
        // The session reports the default isolation taken from start's config.
        assertEquals("SERIALIZABLE", client.queryFirstForSingleColumn(
                "SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()", null, String.class));
        insert("tx", 1, Level.LOW);
        // Inside the transaction the new row is visible to the same client.
        assertEquals(1, count());
        client.rollbackTransaction();
        assertFalse(client.isInTransaction());
        // Rollback discards the row, so the table is empty again.
        assertEquals(0, count());

        // Starts with an explicit isolation level; after commit the row is seen outside the
        // transaction.
        client.startTransaction(Connection.TRANSACTION_READ_COMMITTED);
        insert("tx", 1, Level.LOW);
        client.commitTransaction();
        assertEquals(1, count());
    }

    @Test
    void statisticsReportSlowAndDoneStatements() throws Exception {
        // Maps a SQL alias to Thread.sleep, so CALL pause(n) blocks for n milliseconds.
        client.execute("CREATE ALIAS IF NOT EXISTS pause FOR 'java.lang.Thread.sleep'", null);
        // 500 ms runs past the threshold of 200 set in start.
        client.execute("CALL pause(500)", null);
        Thread.sleep(150);
        // The recorded text is the SQL exactly as sent.
        assertTrue(RecordingHandler.TIMEOUT.contains("CALL pause(500)"));
        assertTrue(RecordingHandler.DONE.contains("CALL pause(500)"));
    }

    @Test
    void cacheKitLoadsOnceAndEvictsPastMaximumSize() {
        AtomicInteger loads = new AtomicInteger();
        // Sets the kit that CacheKitManager.get returns next.
        CacheKitManager.set(new GuavaCacheKit());
        ICacheKit kit = CacheKitManager.get();
        assertNull(kit.get("null-key", () -> { loads.incrementAndGet(); return null; }));
        // This loader does not run and the result is still null, so the null from the first call
        // was cached; loads stays 1.
        assertNull(kit.get("null-key", () -> { loads.incrementAndGet(); return "x"; }));
        assertEquals(1, loads.get());

        GuavaCacheConfig config = new GuavaCacheConfig();
        // Room for one entry, so caching b evicts a.
        config.setMaximumSize(1);
        ICacheKit small = new GuavaCacheKit(config);
        small.get("a", loads::incrementAndGet);
        small.get("b", loads::incrementAndGet);
        // loads goes 1 to 2 for a and 3 for b. Since a was evicted, it loads again and returns 4.
        assertEquals(4, (Integer) small.get("a", loads::incrementAndGet));
    }
}
