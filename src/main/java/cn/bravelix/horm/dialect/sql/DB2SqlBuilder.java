package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.util.Tuple;

/**
 * DB2, and Derby that shares its syntax: OFFSET ... FETCH NEXT paging and no SELECT without a
 * table.
 */
class DB2SqlBuilder extends DefaultSqlBuilder {

	@Override
	public Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize) {
		String sqlCount = "SELECT COUNT(1) AS totalCount FROM (" + preSql + ") temp";
		String sql = preSql + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
		return Tuple.apply(sqlCount, sql, super.buildPaginatorSql(preSql, pageNumber, pageSize).get(2));
	}

	/**
	 * DB2 cannot select without a table, so this uses the one-row sysdummy1.
	 */
	public String buildValidateQuery() {
		return "select 1 from sysibm.sysdummy1";
	}
}
