/*
 * Starts small Spring Boot applications with chosen horm properties and checks which SqlClient
 * auto-configuration builds, which database it reaches and when startup fails. Each test builds
 * its own context through start and closes it with try-with-resources, so beans and settings never
 * carry over between cases. The catalog helper tells databases apart: H2 reports the in-memory
 * database name from the URL in upper case, so "jdbc:h2:mem:s1" reads back as "S1". The default
 * client is checked both as a bean and through the static SqlClient.getDefaultClient, and the
 * tests expect the same object from both.
 */
package cn.bravelix.horm.spring;

import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.springexample.ExampleApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.annotation.Transactional;

import static org.junit.jupiter.api.Assertions.*;

class BootAutoConfigTest {

	/**
	 * H2 answers with the upper-cased database name of the connection, which identifies the
	 * DataSource behind a client.
	 */
	static final String CATALOG = "SELECT CURRENT_CATALOG";

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import(TxService.class)
	static class App {
	}

	/**
	 * Declares two DataSource beans and no primary one; the test's multids properties bind the
	 * names ds1 and ds2 to them.
	 */
	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class TwoDataSourceApp {
		@Bean
		DataSource ds1() {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
			// closes, which matters because DriverManagerDataSource opens a fresh connection each
			// time.
			return new DriverManagerDataSource("jdbc:h2:mem:s1;DB_CLOSE_DELAY=-1");
		}

		@Bean
		DataSource ds2() {
			return new DriverManagerDataSource("jdbc:h2:mem:s2;DB_CLOSE_DELAY=-1");
		}
	}

	/**
	 * Gets the SqlClient through its constructor, so it uses whichever client the
	 * auto-configuration produced.
	 */
	static class TxService {
		final SqlClient sqlClient;

		TxService(SqlClient sqlClient) {
			this.sqlClient = sqlClient;
		}

		/**
		 * The runtime exception after the insert makes Spring roll back, so the row survives only
		 * if the client ignored the Spring transaction.
		 */
		@Transactional
		public void insertThenFail() {
			sqlClient.update("INSERT INTO t VALUES(1)", null);
			throw new IllegalStateException("undo");
		}
	}

	static ConfigurableApplicationContext start(Class<?> app, String... props) {
		// The banner is turned off first, and the caller's properties are added after it.
		return new SpringApplicationBuilder(app).properties("spring.main.banner-mode=off").properties(props).run();
	}

	static String catalog(SqlClient client) {
		return client.queryFirstForSingleColumn(CATALOG, null, String.class);
	}

	@Test
	void springDataSourceJoinsSpringTransactions() {
		// Without transaction-native the client must not be a TransactionSupportOrmClient and must
		// share Spring's transaction; the second context turns that flag on and expects the
		// opposite type.
		try (ConfigurableApplicationContext ctx = start(App.class, "horm.config.datasource.default-dbtype=h2")) {
			SqlClient client = ctx.getBean(SqlClient.class);
			assertFalse(client instanceof TransactionSupportOrmClient);
			assertSame(client, SqlClient.getDefaultClient());
			client.execute("CREATE TABLE t(id INT)", null);
			assertThrows(IllegalStateException.class, () -> ctx.getBean(TxService.class).insertThenFail());
			// A count of 0 proves the insert in insertThenFail was rolled back together with the
			// Spring transaction.
			assertEquals(0L, client.queryFirstForSingleColumn("SELECT COUNT(*) FROM t", null, Long.class));
		}
		try (ConfigurableApplicationContext ctx = start(App.class, "horm.config.datasource.default-dbtype=h2", "horm.config.transaction-native=true")) {
			assertInstanceOf(TransactionSupportOrmClient.class, ctx.getBean(SqlClient.class));
		}
	}

	@Test
	void severalSpringDataSourcesWithPrimaryAsDefault() {
		// multids[1].primary=true makes ds2 the default, so the default client and the SqlClient
		// bean both read catalog "S2".
		try (ConfigurableApplicationContext ctx = start(TwoDataSourceApp.class, "horm.config.datasource.multiple=true",
				"horm.config.datasource.multids[0].name=ds1", "horm.config.datasource.multids[0].dbtype=h2",
				"horm.config.datasource.multids[1].name=ds2", "horm.config.datasource.multids[1].dbtype=h2",
				"horm.config.datasource.multids[1].primary=true")) {
			assertEquals("S1", catalog(DynamicClient.getClient("ds1")));
			assertEquals("S2", catalog(DynamicClient.getClient("ds2")));
			assertEquals("S2", catalog(SqlClient.getDefaultClient()));
			assertSame(SqlClient.getDefaultClient(), ctx.getBean(SqlClient.class));
		}
	}

	@Test
	void nativePoolsOneAndSeveral() {
		// use-native=true makes horm connect through the given driver and URL instead of a Spring
		// DataSource; jdbc:h2:mem:n0 reads back as "N0".
		try (ConfigurableApplicationContext ctx = start(App.class, "horm.config.datasource.use-native=true",
				"horm.config.datasource.default-dbtype=h2", "horm.config.datasource.default-driver=org.h2.Driver",
				"horm.config.datasource.default-url=jdbc:h2:mem:n0")) {
			assertEquals("N0", catalog(ctx.getBean(SqlClient.class)));
		}
		// For example, ds.formatted(0, "name", "n1") gives
		// "horm.config.datasource.multids[0].name=n1".
		String ds = "horm.config.datasource.multids[%d].%s=%s";
		try (ConfigurableApplicationContext ctx = start(App.class, "horm.config.datasource.use-native=true", "horm.config.datasource.multiple=true",
				ds.formatted(0, "name", "n1"), ds.formatted(0, "dbtype", "h2"), ds.formatted(0, "driver", "org.h2.Driver"), ds.formatted(0, "url", "jdbc:h2:mem:n1"),
				ds.formatted(1, "name", "n2"), ds.formatted(1, "dbtype", "h2"), ds.formatted(1, "driver", "org.h2.Driver"), ds.formatted(1, "url", "jdbc:h2:mem:n2"))) {
			assertEquals("N2", catalog(DynamicClient.getClient("n2")));
			// No entry is marked primary, so the bean is the first entry's client, n1.
			assertEquals("N1", catalog(ctx.getBean(SqlClient.class)));
			assertInstanceOf(TransactionSupportOrmClient.class, DynamicClient.getClient("n2"));
		}
	}

	@Test
	void startFailsWithoutDatasourceSectionOrDataSourceBean() {
		// With no horm datasource properties the deepest cause must be a HORMException; excluding
		// DataSourceAutoConfiguration instead leaves no DataSource bean to bind.
		Exception e = assertThrows(Exception.class, () -> start(App.class));
		assertInstanceOf(HORMException.class, NestedExceptionUtils.getMostSpecificCause(e));
		e = assertThrows(Exception.class, () -> start(App.class, "horm.config.datasource.default-dbtype=h2",
				"spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration"));
		assertInstanceOf(NoSuchBeanDefinitionException.class, NestedExceptionUtils.getMostSpecificCause(e));
	}

	@Test
	void readmeExampleRuns() {
		// System.out is swapped for a buffer and restored in finally, so output stays redirected
		// only while main runs, even when it throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ExampleApplication.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The buffer is passed as the failure message so a mismatch shows what the runner printed.
		assertTrue(buf.toString().contains("persons: 2, names: [Ann, Bob]"), buf.toString());
	}
}
