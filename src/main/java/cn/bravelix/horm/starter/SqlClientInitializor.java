/*
 * Factory contract that builds the SqlClient of one named datasource from the given global
 * configuration.
 */
package cn.bravelix.horm.starter;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;

/**
 * Builds the client of one datasource.
 */
public interface SqlClientInitializor {
    SqlClient initSqlClient(NamedDataSource signleNamedDataSource, OrmConfig ormConfig);
}
