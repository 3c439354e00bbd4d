/*
 * Turns a database kind, given as a name or a DbType, into a newly created Dialect for that
 * database; nothing is cached, so each call returns a new instance.
 */
package cn.bravelix.horm.dialect;

import cn.bravelix.horm.dialect.impl.ClickHouseDialect;
import cn.bravelix.horm.dialect.impl.DamengDialect;
import cn.bravelix.horm.dialect.impl.Db2Dialect;
import cn.bravelix.horm.dialect.impl.DerbyDialect;
import cn.bravelix.horm.dialect.impl.DuckdbDialect;
import cn.bravelix.horm.dialect.impl.H2Dialect;
import cn.bravelix.horm.dialect.impl.HsqldbDialect;
import cn.bravelix.horm.dialect.impl.MySqlDialect;
import cn.bravelix.horm.dialect.impl.OracleDialect;
import cn.bravelix.horm.dialect.impl.PostgreSQLDialect;
import cn.bravelix.horm.dialect.impl.SqlServerDialect;
import cn.bravelix.horm.dialect.impl.SqliteDialect;
import cn.bravelix.horm.exception.HORMException;

/**
 * The dialect of a database kind.
 */
public final class DialectFactory {

    private DialectFactory() {
    }

    /**
     * dbType is a DbConstant name such as "mysql"; an unknown name throws HORMException.
     */
    public static Dialect createDialect(String dbType) {
        // Names go through DbType.getDbType, an exact, case-sensitive match on the DbConstant
        // value.
        return createDialect(DbType.getDbType(dbType));
    }

    public static Dialect createDialect(DbType dbType) {
        // Both null and DbType implementations other than EnumDbType throw; for null the message
        // ends in null.
        if (!(dbType instanceof EnumDbType)) {
            throw new HORMException("unsupported dbtype: " + (dbType == null ? null : dbType.getValue()));
        }
        switch ((EnumDbType) dbType) {
            case MYSQL:
                return new MySqlDialect();
            case ORACLE:
                return new OracleDialect();
            case DAMENG:
                return new DamengDialect();
            case SQLSERVER:
                return new SqlServerDialect();
            case DB2:
                return new Db2Dialect();
            case DERBY:
                return new DerbyDialect();
            case POSTGRESQL:
                return new PostgreSQLDialect();
            case H2:
                return new H2Dialect();
            case CLICKHOUSE:
                return new ClickHouseDialect();
            case SQLITE:
                return new SqliteDialect();
            case HSQLDB:
                return new HsqldbDialect();
            // Only DUCKDB reaches default, since each other constant has its own case; a constant
            // added without a case would also get DuckdbDialect.
            default:
                return new DuckdbDialect();
        }
    }
}
