package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.SqlClient;

/**
 * What every command invoker shares: the client of a datasource and the parse type's name.
 */
abstract class AbstractCommandInvoker implements CommandInvoker {

    /**
     * The client registered under the datasource name; an unknown name throws HORMException.
     */
    protected SqlClient getClient(String datasourceName) {
        return DynamicClient.getClient(datasourceName);
    }

    protected String getParseSqlType(ParseSqlType parseSqlType) {
        return (parseSqlType == null ? ParseSqlType.SYSTEM : parseSqlType).getType();
    }
}
