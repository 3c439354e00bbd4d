/*
 * Builds SQLite SQL with the defaults, overriding paging with the same offset-and-count LIMIT form
 * and supplying a lowercase validation query.
 */
package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.util.Tuple;

class SqliteSqlBuilder extends DefaultSqlBuilder {

    @Override
    public Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize) {
        String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + preSql + ") AS temp";
        String sql = preSql + " LIMIT ?, ? ";
        // LIMIT takes an offset and a row count
        int beginIndex = pageSize * (pageNumber - 1);
        // Page 2 with pageSize 25 binds (25, 25); page 1 binds (0, 25).
        Object[] params = {beginIndex, pageSize};
        return Tuple.apply(sqlCount, sql, params);
    }

    @Override
    public String buildValidateQuery() {
        return "select 1";
    }

}
