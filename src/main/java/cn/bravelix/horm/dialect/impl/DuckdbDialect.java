/*
 * Dialect for DuckDB that only reports its database type; every other behaviour comes from Dialect
 * defaults.
 */
package cn.bravelix.horm.dialect.impl;

import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.Dialect;
import cn.bravelix.horm.dialect.EnumDbType;

public class DuckdbDialect implements Dialect {
    @Override
    public DbType getDbType() {
        return EnumDbType.DUCKDB;
    }
}
