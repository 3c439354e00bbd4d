package cn.bravelix.horm.dialect.sql;

class DB2SqlBuilder extends DefaultSqlBuilder {

	/**
	 * DB2 cannot select without a table, so this uses the one-row sysdummy1.
	 */
	public String buildValidateQuery() {
		return "select 1 from sysibm.sysdummy1";
	}
}
