/*
 * Builds the SqlClient bean for Spring Boot from properties bound under horm.config. When the
 * datasource section asks for native use, construction is handed to HORMDataSourceCreator.
 * Otherwise DataSource beans already in the Spring context are wrapped, either one or many. Each
 * wrapped source gets a NamedDataSource, a connection provider, a dialect and a SQL parser, all
 * chosen by flags on BootConfig. After either path the config is passed to OrmConfigHolder under
 * the SPRINGBOOT environment.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.ServiceEnvironment;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.OrmClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.core.datasource.ConnectionProvider;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.DialectFactory;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.parse.DefaultSqlParser;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.spring.config.DataSourceConfig;
import cn.bravelix.horm.spring.config.SingleDataSourceConfig;
import cn.bravelix.horm.transaction.jdbc.JdbcTransactionalConnectionProvider;
import cn.bravelix.horm.transaction.spring.SpringDataSourceConnectionProvider;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 
 * 功能：Spring Boot自动配置
 * 
 */
@Configuration
@AutoConfigureAfter(value = { DataSourceAutoConfiguration.class })
@Import({ AutoConfiguredCommandScannerRegistrar.class, AutoConfiguredModelScannerRegistrar.class, AutoConfiguredMapperScannerRegistrar.class })
public class BootAutoConfig {

	// Context used to look up DataSource beans, either by type or by the bean name given in a
	// datasource config entry.
	private ApplicationContext applicationContext;

	public BootAutoConfig(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * 配置{@link BootConfig}
	 */
	@Bean
	@ConfigurationProperties(prefix = "horm.config")
	public BootConfig bootConfig() {
		// Spring fills this instance from properties prefixed horm.config before it is injected
		// into sqlClient.
		return new BootConfig();
	}

	@Bean
	public SqlClient sqlClient(BootConfig bootConfig) {
		GLog.debug("SqlClient inited begin.. ");
		SqlClient sqlClient = null;
		// Native mode needs a datasource section with useNative set. A missing section falls to
		// the Spring path, where isSingle then rejects it.
		if (bootConfig.getDatasource() != null && bootConfig.getDatasource().isUseNative()) {
			sqlClient = parseHORMDatasource(bootConfig);
		} else {
			sqlClient = parseSpringDatasource(bootConfig);
		}
		// Runs only after a client has been built, so a build that throws leaves the holder
		// uninitialised.
		OrmConfigHolder.init(ServiceEnvironment.SPRINGBOOT, bootConfig);
		GLog.info("SqlClient inited done");
		return sqlClient;
	}

	/**
	 * 获取连接提供器
	 */
	private ConnectionProvider getConnectionProvider(BootConfig bootConfig, NamedDataSource namedDataSource) {
		// The same transactionNative flag also picks the client class in getSqlClient, so the
		// provider and the client type always change together.
		return bootConfig.isTransactionNative() ? new JdbcTransactionalConnectionProvider(namedDataSource) : new SpringDataSourceConnectionProvider(namedDataSource);
	}

	/**
	 * 获取对应SqlClient
	 */
	private OrmClient getSqlClient(BootConfig bootConfig) {
		return bootConfig.isTransactionNative() ? new TransactionSupportOrmClient() : new OrmClient();
	}

	/**
	 * 获取sql解析器
	 */
	private SqlParser getSqlParser(BootConfig bootConfig, DbType dbTypeEnum) {
		// The db type is handed to the parser only when parseSqlPathDbtype is set; otherwise the
		// parser gets null.
		return new DefaultSqlParser(bootConfig.isParseSqlPathDbtype() ? dbTypeEnum : null);
	}

	/**
	 * 初始化单一数据源
	 */
	private SqlClient getSingleSqlClient(BootConfig bootConfig) {
		// A null qualifier means lookup by type, so the context must resolve to a single
		// DataSource bean.
		return this.getSingleSqlClient(bootConfig, bootConfig.getDatasource().getDefaultDbtype(), null, DynamicClient.DEFAULT_DATASOURCE_NAME);
	}

	/**
	 * 初始化多数据源
	 */
	private SqlClient getMultiSqlClient(BootConfig bootConfig) {
		List<SingleDataSourceConfig> multids = bootConfig.getDatasource().getMultids();
		// An empty or missing multids list falls through to the exception below.
		if (multids != null && !multids.isEmpty()) {
			List<SqlClient> sqlClientList = new ArrayList<>();
			SqlClient defaultSqlClient = null;
			SingleDataSourceConfig defaultConfig = null;
			SqlClient sqlClientOne;
			for (SingleDataSourceConfig c : multids) {
				sqlClientOne = this.initOneDatasource(bootConfig, c);
				sqlClientList.add(sqlClientOne);
				// A null primary flag counts as false, and if several entries are primary the last
				// one wins.
				if (c.getPrimary() != null && c.getPrimary()) {
					defaultSqlClient = sqlClientOne;
					defaultConfig = c;
				}
			}
			// With no primary entry the first entry becomes the default; for example, multids [a,
			// b] gives a.
			if (defaultSqlClient == null) {
				defaultSqlClient = sqlClientList.get(0);
				defaultConfig = multids.get(0);
			}
			// The default entry is built once more under the shared default name, as the native path
			// does, and that client is the one returned.
			return this.getSingleSqlClient(bootConfig, defaultConfig.getDbtype(), defaultConfig.getName(), DynamicClient.DEFAULT_DATASOURCE_NAME);
		}
		throw new HORMException("多数据源初始化异常");
	}

	private SqlClient parseHORMDatasource(BootConfig bootConfig) {
		return new HORMDataSourceCreator().setBootConfig(bootConfig).create();
	}

	private SqlClient parseSpringDatasource(BootConfig bootConfig) {
		SqlClient sqlClient = null;
		if (isSingle(bootConfig)) {
			GLog.debug("初始化单数据源 by spring");
			sqlClient = this.getSingleSqlClient(bootConfig);
		} else {
			GLog.debug("初始化多数据源 by spring");
			sqlClient = this.getMultiSqlClient(bootConfig);
		}
		return sqlClient;
	}

	private SqlClient getSingleSqlClient(BootConfig bootConfig, String dbtype, String qualifier, String dataSourceName) {
		DbType dbTypeEnum = DbType.getDbType(dbtype);
		// A blank qualifier looks up by type. Otherwise the qualifier is a bean name and must
		// resolve to a DataSource bean.
		DataSource dataSource = StrKit.isBlank(qualifier) ? this.applicationContext.getBean(DataSource.class) : this.applicationContext.getBean(qualifier, DataSource.class);
		NamedDataSource namedDataSource = new NamedDataSource();
		namedDataSource.setDataSource(dataSource);
		namedDataSource.setDbType(dbTypeEnum);
		namedDataSource.setDataSourceName(dataSourceName);
		OrmClient sqlClient = this.getSqlClient(bootConfig);
		sqlClient.setConnectionProvider(this.getConnectionProvider(bootConfig, namedDataSource));
		// The dialect is created from the raw dbtype string, while the data source and the parser
		// use the parsed DbType.
		sqlClient.setDialect(DialectFactory.createDialect(dbtype));
		sqlClient.setSqlParser(this.getSqlParser(bootConfig, dbTypeEnum));
		return sqlClient;
	}

	private SqlClient initOneDatasource(BootConfig bootConfig, SingleDataSourceConfig singleDataSourceConfig) {
		// The entry name serves both as the bean name to look up and as the name the data source
		// is registered under.
		return this.getSingleSqlClient(bootConfig, singleDataSourceConfig.getDbtype(), singleDataSourceConfig.getName(), singleDataSourceConfig.getName());
	}

	private boolean isSingle(BootConfig bootConfig) {
		DataSourceConfig dataSourceConfig = bootConfig.getDatasource();
		if (dataSourceConfig == null) {
			// A missing datasource section is an error on the Spring path.
			throw new HORMException("数据源配置丢失");
		}
		return !dataSourceConfig.isMultiple();
	}
}
