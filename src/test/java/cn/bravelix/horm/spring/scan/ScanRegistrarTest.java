/*
 * Starts one Spring Boot context shared by both tests, with command, mapper and model scanning
 * aimed at this package and model caching at startup. The scanned ItemCommand and ItemMapper
 * proxies are injected into Shop and exercised against H2, and the model metadata collected at
 * startup is compared with the cache.
 */
package cn.bravelix.horm.spring.scan;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.spring.boot.AutoConfiguredModelScannerRegistrar.ModelFabrics;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

import static org.junit.jupiter.api.Assertions.*;

class ScanRegistrarTest {

	static ConfigurableApplicationContext ctx;

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import(Shop.class)
	static class App {
	}

	/**
	 * Its constructor needs both interfaces, so the context starts only if scanning registered
	 * beans for them.
	 */
	static class Shop {
		final ItemCommand command;
		final ItemMapper mapper;

		Shop(ItemCommand command, ItemMapper mapper) {
			this.command = command;
			this.mapper = mapper;
		}
	}

	@BeforeAll
	static void start() {
		String pkg = ScanRegistrarTest.class.getPackageName();
		// All three scan packages point here, and cache-model-on-start=true builds model metadata
		// while the context starts.
		ctx = new SpringApplicationBuilder(App.class).properties("spring.main.banner-mode=off", "horm.config.datasource.default-dbtype=h2",
				"horm.config.command-scan-package=" + pkg, "horm.config.mapper-scan-package=" + pkg,
				"horm.config.model-scan-package=" + pkg, "horm.config.cache-model-on-start=true").run();
	}

	@AfterAll
	static void stop() {
		ctx.close();
	}

	@Test
	void scannedInterfacesAreInjectedAndAnswer() {
		// Creates the table that the mapper and command query; add then reports one affected row.
		ctx.getBean(SqlClient.class).execute("CREATE TABLE item(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))", null);
		Shop shop = ctx.getBean(Shop.class);
		assertEquals(1, shop.mapper.add("pen"));
		assertEquals(1L, shop.command.count());
		assertEquals("pen", shop.mapper.all().get(0).getName());
	}

	@Test
	void modelMetadataBuiltDuringStart() {
		// The ModelFabrics bean must hold exactly one fabric, the one the cache returns for Item.
		assertEquals(List.of(ModelCacheUtil.getModelFabric(Item.class)), ctx.getBean(ModelFabrics.class).fabrics());
	}
}
