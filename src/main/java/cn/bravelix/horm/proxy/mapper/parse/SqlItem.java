package cn.bravelix.horm.proxy.mapper.parse;

import cn.bravelix.horm.config.ParseSqlType;

/**
 * One statement of a mapper file: the method it belongs to (id), its kind and SQL template.
 */
public class SqlItem {

	private final String id;
	private final SqlType sqlType;
	private final String statement;
	// only for insert: return the generated key
	private final boolean retrieval;
	private final ParseSqlType parseSqlType;

	public SqlItem(String id, SqlType sqlType, String statement, boolean retrieval, ParseSqlType parseSqlType) {
		this.id = id;
		this.sqlType = sqlType;
		this.statement = statement;
		this.retrieval = retrieval;
		this.parseSqlType = parseSqlType;
	}

	public String getId() {
		return id;
	}

	public SqlType getSqlType() {
		return sqlType;
	}

	public String getStatement() {
		return statement;
	}

	public boolean isRetrieval() {
		return retrieval;
	}

	public ParseSqlType getParseSqlType() {
		return parseSqlType;
	}
}
