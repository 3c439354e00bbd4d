/*
 * Dialect for Dameng that only reports its database type; every other behaviour comes from Dialect
 * defaults.
 */
package cn.bravelix.horm.dialect.impl;

import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.Dialect;
import cn.bravelix.horm.dialect.EnumDbType;

public class DamengDialect implements Dialect {
    @Override
    public DbType getDbType() {
        return EnumDbType.DAMENG;
    }
}
