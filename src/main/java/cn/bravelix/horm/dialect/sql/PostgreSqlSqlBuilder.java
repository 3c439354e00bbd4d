package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.util.Tuple;

/**
 * PostgreSQL and DuckDB: LIMIT takes the row count, OFFSET the rows to skip.
 */
class PostgreSqlSqlBuilder extends DefaultSqlBuilder {

    @Override
    public Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize) {
        Tuple t = super.buildPaginatorSql(preSql, pageNumber, pageSize);
        Object[] params = (Object[]) t.get(2);
        return Tuple.apply(t.get(0), preSql + " LIMIT ? OFFSET ?", new Object[]{params[1], params[0]});
    }
}
