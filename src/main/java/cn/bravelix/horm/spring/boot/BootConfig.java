package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.spring.config.DataSourceConfig;

/**
 * The horm.config.* keys as Spring Boot binds them: the global settings plus the datasource section
 * (null when absent) and transaction-native.
 */
public class BootConfig extends OrmConfig {

	private DataSourceConfig datasource;

	/**
	 * true: TransactionSupportOrmClient over JDBC transactions; false: OrmClient joining Spring's
	 */
	private boolean transactionNative = false;

	public DataSourceConfig getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSourceConfig datasource) {
		this.datasource = datasource;
	}

	public boolean isTransactionNative() {
		return transactionNative;
	}

	public void setTransactionNative(boolean transactionNative) {
		this.transactionNative = transactionNative;
	}
}
