/*
 * Bundles a JDBC DataSource with the name it is registered under and its database kind, as a
 * mutable bean whose fields start null and are set without checks.
 */
package cn.bravelix.horm.core.datasource;

import cn.bravelix.horm.dialect.DbType;

import javax.sql.DataSource;

/**
 * A DataSource with the name that its client is registered under, and its database kind.
 */
public class NamedDataSource {

    private DataSource dataSource;

    private String dataSourceName;

    /**
     * Any DbType fits here, but DialectFactory accepts only EnumDbType constants.
     */
    private DbType dbType;

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }
}
