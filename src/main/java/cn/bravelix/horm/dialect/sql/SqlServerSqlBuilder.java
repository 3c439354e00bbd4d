package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.util.Tuple;

/**
 * SQL Server pages with OFFSET ... FETCH NEXT, which needs an ORDER BY: a statement without one
 * is ordered by (SELECT NULL). An ORDER BY inside the counted derived table is allowed only with
 * OFFSET, hence OFFSET 0 ROWS there.
 */
class SqlServerSqlBuilder extends DB2SqlBuilder {

    @Override
    public Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize) {
        String ordered = preSql.toUpperCase().contains("ORDER BY") ? preSql : preSql + " ORDER BY (SELECT NULL)";
        Tuple t = super.buildPaginatorSql(ordered, pageNumber, pageSize);
        String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + ordered + " OFFSET 0 ROWS) temp";
        return Tuple.apply(sqlCount, t.get(1), t.get(2));
    }

    @Override
    public String buildValidateQuery() {
        return "SELECT 1";
    }
}
