/*
 * Builds a new transaction-capable SqlClient for one data source: a dialect from its DbType, a SQL
 * parser given that DbType only when parse-sql-path-dbtype is on and null otherwise, and a JDBC
 * connection provider wrapping the data source.
 */
package cn.bravelix.horm.starter;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.core.OrmClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.dialect.DialectFactory;
import cn.bravelix.horm.resource.parse.DefaultSqlParser;
import cn.bravelix.horm.transaction.jdbc.JdbcTransactionalConnectionProvider;

public class DefaultSqlClientInitializor implements SqlClientInitializor{

	@Override
	public SqlClient initSqlClient(NamedDataSource signleNamedDataSource, OrmConfig ormConfig) {
        OrmClient sqlClient = new TransactionSupportOrmClient();
        sqlClient.setDialect(DialectFactory.createDialect(signleNamedDataSource.getDbType()));
        sqlClient.setSqlParser(new DefaultSqlParser(ormConfig.isParseSqlPathDbtype()?signleNamedDataSource.getDbType():null));
        sqlClient.setConnectionProvider(new JdbcTransactionalConnectionProvider(signleNamedDataSource));
		return sqlClient;
	}

}
