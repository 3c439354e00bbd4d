/*
 * Builds data sources from the connection settings in BootConfig rather than from Spring beans,
 * then sets up an ORM client for each. create runs parseDataSource, which validates the settings
 * and yields one NamedDataSource in single mode or a list of primary-flagged entries in multiple
 * mode. It then runs initSqlClient and returns SqlClient.getDefaultClient(). setBootConfig must be
 * called before create, because every step reads that field. In multiple mode an extra entry named
 * DynamicClient.DEFAULT_DATASOURCE_NAME is appended that shares the chosen primary's DataSource.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.OrmClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.DialectFactory;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.pool.DataSourceWrapperFactory;
import cn.bravelix.horm.resource.parse.DefaultSqlParser;
import cn.bravelix.horm.resource.parse.SqlParser;
import cn.bravelix.horm.spring.config.DataSourceConfig;
import cn.bravelix.horm.spring.config.SingleDataSourceConfig;
import cn.bravelix.horm.starter.CommonStarter.NamedDataSourcePrimary;
import cn.bravelix.horm.transaction.jdbc.JdbcTransactionalConnectionProvider;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HORMDataSourceCreator {

	/**
	 * Set through setBootConfig; every other method dereferences it.
	 */
	private BootConfig bootConfig;
	
	public SqlClient create() {
		List<NamedDataSource> dataSourceList = this.parseDataSource();
		initSqlClient(dataSourceList);
		// The result is read from SqlClient's static default rather than taken from the clients
		// built here.
		return SqlClient.getDefaultClient();
	}

	public HORMDataSourceCreator setBootConfig(BootConfig bootConfig) {
		this.bootConfig = bootConfig;
		return this;
	}

	private boolean isMultiple() {
		// BootAutoConfig reaches this class only after checking that the datasource section is
		// non-null.
		return this.bootConfig.getDatasource().isMultiple();
	}

	/**
	 * 获取sql解析器
	 */
	private SqlParser getSqlParser(DbType dbTypeEnum) {
		return new DefaultSqlParser(bootConfig.isParseSqlPathDbtype() ? dbTypeEnum : null);
	}

	private List<NamedDataSource> parseDataSource() {
		List<NamedDataSource> dataSourceList = new ArrayList<>();
		if (!isMultiple()) {
			dataSourceList.add(this.checkAndGetSingleNamedDataSource());
		} else {
			dataSourceList.addAll(this.checkAndGetMultiNamedDataSource());
		}
		return dataSourceList;
	}

	private List<NamedDataSource> checkAndGetMultiNamedDataSource() {
		// Names seen so far; a second entry with the same name stops the build.
		Set<String> nameUnique = new HashSet<>(8);
		List<NamedDataSource> dsList = new ArrayList<>();
		DataSourceConfig datasource = this.bootConfig.getDatasource();
		List<SingleDataSourceConfig> multids = datasource.getMultids();
		// Multiple mode needs at least one entry.
		if (multids == null || multids.isEmpty()) {
			throw new HORMException("请设置最少一个数据源");
		}
		NamedDataSource nds;
		SingleDataSourceConfig sds;
		NamedDataSourcePrimary ndsp;
		for (int i = 0; i < multids.size(); i++) {
			sds = multids.get(i);
			// Each entry is validated before its name is checked, so a missing url, driver or
			// dbtype is reported ahead of any duplicate name.
			nds = this.checkAndGetOneNamedDataSource(multids.get(i));
			if (nameUnique.contains(nds.getDataSourceName())) {
				throw new HORMException("datasource name should be unique");
			}
			nameUnique.add(nds.getDataSourceName());
			// A null primary flag counts as false.
			ndsp = this.toNamedDataSourcePrimary(nds, sds.getPrimary() != null && sds.getPrimary());
			dsList.add(ndsp);
		}
		return dsList;
	}

	private NamedDataSourcePrimary toNamedDataSourcePrimary(NamedDataSource nds, boolean isPrimary) {
		// Copies the DataSource, name and type into the primary-flagged subtype, so initSqlClient
		// can cast every multi-mode entry to it.
		NamedDataSourcePrimary ndsp = new NamedDataSourcePrimary();
		ndsp.setDataSource(nds.getDataSource());
		ndsp.setDataSourceName(nds.getDataSourceName());
		ndsp.setDbType(nds.getDbType());
		ndsp.setPrimary(isPrimary);
		return ndsp;
	}

	private NamedDataSource checkAndGetSingleNamedDataSource() {
		DataSourceConfig dataSourceConfig = this.bootConfig.getDatasource();
		SingleDataSourceConfig singleDataSourceConfig = new SingleDataSourceConfig();
		// The default* properties are mapped into a one-off entry with the default name, marked
		// primary, so single mode goes through the same checks as each multi entry.
		singleDataSourceConfig.setDbtype(dataSourceConfig.getDefaultDbtype());
		singleDataSourceConfig.setDriver(dataSourceConfig.getDefaultDriver());
		singleDataSourceConfig.setName(DynamicClient.DEFAULT_DATASOURCE_NAME);
		singleDataSourceConfig.setPassword(dataSourceConfig.getDefaultPassword());
		singleDataSourceConfig.setPoolConfig(dataSourceConfig.getDefaultPoolConfig());
		singleDataSourceConfig.setPooltype(dataSourceConfig.getDefaultPooltype());
		singleDataSourceConfig.setPrimary(true);
		singleDataSourceConfig.setUrl(dataSourceConfig.getDefaultUrl());
		singleDataSourceConfig.setUsername(dataSourceConfig.getDefaultUsername());
		return this.checkAndGetOneNamedDataSource(singleDataSourceConfig);
	}

	private NamedDataSource checkAndGetOneNamedDataSource(SingleDataSourceConfig singleDataSourceConfig) {
		final String url = singleDataSourceConfig.getUrl();
		final String driver = singleDataSourceConfig.getDriver();
		final String dbtype = singleDataSourceConfig.getDbtype();
		// Url, driver and dbtype are required. Username, password, pooltype and pool config may be
		// blank or null and are passed through as given.
		if (StrKit.isBlank(url) || StrKit.isBlank(driver) || StrKit.isBlank(dbtype)) {
			throw new HORMException("数据源参数配置丢失");
		}
		DbType dbTypeEnum = DbType.getDbType(dbtype);
		GLog.debug("Use DbType:{}", dbTypeEnum.getValue());
		String pooltype = singleDataSourceConfig.getPooltype();
		String username = singleDataSourceConfig.getUsername();
		String password = singleDataSourceConfig.getPassword();
		String name = singleDataSourceConfig.getName();
		// Settings are passed as a string-keyed map, and the entry's poolConfig map is given
		// separately as extra options.
		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("dbtype", dbtype);
		dsMap.put("pooltype", pooltype);
		dsMap.put("name", name);
		dsMap.put("url", url);
		dsMap.put("driver", driver);
		dsMap.put("username", username);
		dsMap.put("password", password);
		Map<String, Object> extConfig = singleDataSourceConfig.getPoolConfig();
		return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
	}

	private void initOneSqlClient(NamedDataSource signleNamedDataSource) {
		// This path always uses the transactional client with a JDBC connection provider; the
		// transactionNative flag is not consulted.
		OrmClient ormClient = new TransactionSupportOrmClient();
		ormClient.setDialect(DialectFactory.createDialect(signleNamedDataSource.getDbType()));
		ormClient.setSqlParser(getSqlParser(signleNamedDataSource.getDbType()));
		ormClient.setConnectionProvider(new JdbcTransactionalConnectionProvider(signleNamedDataSource));
	}

	private void initSqlClient(List<NamedDataSource> dataSourceList) {
		if (dataSourceList == null || dataSourceList.isEmpty()) {
			throw new HORMException("数据源信息丢失");
		}
		if (!this.isMultiple()) {
			GLog.debug("初始化单数据源 by HORM");
			this.initOneSqlClient(dataSourceList.get(0));
		} else {
			GLog.debug("初始化多数据源 by HORM");
			List<NamedDataSourcePrimary> transferdNdsp = new ArrayList<>();
			int primaryMult = 0;
			NamedDataSourcePrimary primaryed = null;
			NamedDataSourcePrimary ndsp;
			for (NamedDataSource namedDataSource : dataSourceList) {
				// The cast holds because checkAndGetMultiNamedDataSource wraps every entry as
				// NamedDataSourcePrimary.
				ndsp = (NamedDataSourcePrimary) namedDataSource;
				if (ndsp.isPrimary()) {
					primaryed = ndsp;
					primaryMult++;
				}
				// Checked inside the loop, so the build stops at the second primary; for example,
				// flags [true, false, true] fail on the third entry.
				if (primaryMult > 1) {
					throw new HORMException("primary datasource should be only one!");
				}
				transferdNdsp.add(ndsp);
			}
			NamedDataSourcePrimary primaryJumpQueue = null;
			if (primaryed != null) {
				// The primary's DataSource is registered again under the default name, so the
				// default and the primary's own name share one DataSource object.
				primaryJumpQueue = new NamedDataSourcePrimary();
				primaryJumpQueue.setDataSource(primaryed.getDataSource());
				primaryJumpQueue.setDataSourceName(DynamicClient.DEFAULT_DATASOURCE_NAME);
				primaryJumpQueue.setDbType(primaryed.getDbType());
				primaryJumpQueue.setPrimary(true);
				transferdNdsp.add(primaryJumpQueue);
			} else {
				// 取第一个为primary
				primaryed = transferdNdsp.get(0);
				// 增加default队列
				primaryJumpQueue = new NamedDataSourcePrimary();
				// With no primary, the first configured entry supplies the default; for example,
				// entries [a, b] give a default backed by a's DataSource.
				primaryJumpQueue.setDataSource(primaryed.getDataSource());
				primaryJumpQueue.setDataSourceName(DynamicClient.DEFAULT_DATASOURCE_NAME);
				primaryJumpQueue.setDbType(primaryed.getDbType());
				primaryJumpQueue.setPrimary(true);
				transferdNdsp.add(primaryJumpQueue);
			}
			
			// The default entry is last in the list, so it is set up after every named source.
			transferdNdsp.forEach(this::initOneSqlClient);
		}
	}
}
