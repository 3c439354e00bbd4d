/*
 * Tests CommonStarter outside Spring: it is built from a classpath properties file or a Properties
 * object, and start sets up clients reached through SqlClient.getDefaultClient and
 * DynamicClient.getClient. Helpers build multi-datasource settings for named in-memory H2
 * databases, and db reads SELECT DATABASE() to tell which database a client used. The counting
 * interceptor keeps a static total, so tests compare counts taken before and after a query rather
 * than absolute values.
 */
package cn.bravelix.horm.starter;

import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.interceptor.SqlClientInterceptor;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.interceptor.Invocation;
import org.junit.jupiter.api.Test;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CommonStarterTest {

    /** Counts the statements it sees. */
    public static class CountingInterceptor implements SqlClientInterceptor {
        /**
         * Static, so one total spans every interceptor instance and test; only differences between
         * readings are meaningful.
         */
        static final AtomicInteger COUNT = new AtomicInteger();

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            COUNT.incrementAndGet();
            return invocation.proceed();
        }
    }

    private static String db(SqlClient client) {
        return client.queryFirstForSingleColumn("SELECT DATABASE()", null, String.class);
    }

    /**
     * Keys starting with "horm." are kept; others get the multids prefix, so "[1].primary=true"
     * becomes horm.config.datasource.multids[1].primary. The limit of 2 keeps later '=' in values,
     * so "[0].url=jdbc:h2:mem:x;DB_CLOSE_DELAY=-1" splits only at the first one.
     */
    private static Properties multi(String... lines) {
        Properties p = new Properties();
        p.setProperty("horm.config.datasource.multiple", "true");
        for (String line : lines) {
            String[] kv = line.split("=", 2);
            p.setProperty(kv[0].startsWith("horm.") ? kv[0] : "horm.config.datasource.multids" + kv[0], kv[1]);
        }
        return p;
    }

    /**
     * Yields the name, dbtype, driver and url lines for index i, with the database named after the
     * datasource.
     */
    private static String[] ds(int i, String name) {
        return new String[]{"[" + i + "].name=" + name, "[" + i + "].dbtype=h2", "[" + i + "].driver=org.h2.Driver",
                "[" + i + "].url=jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1"};
    }

    private static String[] concat(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    @Test
    void singleDatasourceFromFileWithJvmOverride() {
        new CommonStarter("horm-test/start/single.properties").start();
        assertEquals("SINGLE", db(SqlClient.getDefaultClient()));

        // A JVM system property overrides the file's URL and is cleared in finally so later starts
        // read the file again.
        System.setProperty("horm.config.datasource.default-url", "jdbc:h2:mem:jvm;DB_CLOSE_DELAY=-1");
        try {
            new CommonStarter("horm-test/start/single.properties").start();
        } finally {
            System.clearProperty("horm.config.datasource.default-url");
        }
        assertEquals("JVM", db(SqlClient.getDefaultClient()));
    }

    @Test
    void missingFileOrBlankRequiredKeyStopsStart() {
        // A missing file already fails in the constructor, before start.
        assertThrows(HORMException.class, () -> new CommonStarter("horm-test/start/none.properties"));
        Properties p = new Properties();
        p.setProperty("horm.config.datasource.default-dbtype", "h2");
        p.setProperty("horm.config.datasource.default-driver", "org.h2.Driver");
        // A blank URL counts as missing, so start throws.
        p.setProperty("horm.config.datasource.default-url", " ");
        assertThrows(HORMException.class, () -> new CommonStarter(p).start());
    }

    @Test
    void severalDatasourcesWithPrimaryAndSpecificConfig() {
        // start_m1 is primary and becomes the default; the interceptor is disabled for start_m0
        // only, so its query leaves the count unchanged while start_m1's adds one.
        new CommonStarter(multi(concat(ds(0, "start_m0"), ds(1, "start_m1"),
                new String[]{"[1].primary=true", "[0].specific-config.sql-client-interceptor-enable=false",
                        "horm.config.interceptor-class=" + CountingInterceptor.class.getName()}))).start();
        assertEquals("START_M1", db(SqlClient.getDefaultClient()));
        int before = CountingInterceptor.COUNT.get();
        assertEquals("START_M0", db(DynamicClient.getClient("start_m0")));
        assertEquals(before, CountingInterceptor.COUNT.get());
        assertEquals("START_M1", db(DynamicClient.getClient("start_m1")));
        assertEquals(before + 1, CountingInterceptor.COUNT.get());

        // With no primary entry the first entry, start_n0, becomes the default.
        new CommonStarter(multi(concat(ds(0, "start_n0"), ds(1, "start_n1")))).start();
        assertEquals("START_N0", db(SqlClient.getDefaultClient()));
    }

    @Test
    void secondPrimaryRepeatedNameOrGapStopsStart() {
        // Each case must stop start: two primaries, a repeated name, then indexes 0 and 2 with
        // index 1 missing.
        assertThrows(HORMException.class, () -> new CommonStarter(multi(concat(ds(0, "start_p0"), ds(1, "start_p1"),
                new String[]{"[0].primary=true", "[1].primary=true"}))).start());
        assertThrows(HORMException.class, () -> new CommonStarter(multi(concat(ds(0, "start_r0"), ds(1, "start_r0")))).start());
        assertThrows(HORMException.class, () -> new CommonStarter(multi(concat(ds(0, "start_g0"), ds(2, "start_g2")))).start());
    }
}
