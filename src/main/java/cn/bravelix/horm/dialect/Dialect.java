package cn.bravelix.horm.dialect;

import cn.bravelix.horm.dialect.sql.SqlBuilder;

/**
 * A database's way of writing SQL: its kind, and the builder of its paging, CRUD, validation and
 * DDL statements.
 */
public interface Dialect {

    DbType getDbType();

    default SqlBuilder getSqlBuilder() {
        return SqlBuilder.of(getDbType());
    }
}
