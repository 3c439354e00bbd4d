/*
 * Resolves a classpath SQL resource to the statement for the configured database and renders it
 * through SqlLexerBasedParser. The resource path is rewritten by inserting "_" plus the database
 * value before the SQL postfix. The statement is loaded from that path, and the same path becomes
 * the parse cache key. Inline statements instead get a key generated from their text.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.ReadableClasspathSqlResourceManager;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;

import java.util.Map;

/**
 * 
 * < 系统SQL解析器   >
 *
 */
class SystemSqlParser extends SqlParser {
	
	private DbType dbtype;
	private String sqlPostfix;
	
	public SystemSqlParser(String sqlPostfix, DbType dbtype) {
		this.sqlPostfix = sqlPostfix;
		this.dbtype = dbtype;
	}

	@Override
	public DbType getDbtype() {
		return dbtype;
	}
	
	@Override
	public void setDbtype(DbType dbtype) {
		this.dbtype = dbtype;
	}

	@Override
	public String getSqlPostfix() {
		return sqlPostfix;
	}
	
	@Override
	public void setSqlPostfix(String sqlPostfix) {
		this.sqlPostfix = sqlPostfix;
	}

	/**
	 * 解析SQL语句
	 * 
	 * @param sqlResource
	 * @param params
	 * @return
	 */
	@Override
	public Pair parseSql(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		// The database-specific path is both the cache key and the file read.
		String sqlpath = parseTruelySqlpath(sqlResource.getSqlpath());
		// sqlpath already ends with the database postfix, so the rewrite inside getStatement
		// returns it unchanged.
		String statement = getRealStatment(sqlpath);
		return parseSqlUseKey(sqlpath, statement, params);
	}
	
	@Override
	public String parseSqlPart(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		// getStatement rewrites the path itself, so the same database-specific file is read. The
		// text is then parsed as inline SQL keyed by its content, and only the SQL string is kept.
		String statement = getRealStatment(sqlResource.getSqlpath());
		return parseSqlPart(statement, ParseSqlType.SYSTEM.getType(), params);
	}

	/**
	 * 获取原生SQL语句
	 * 
	 * @param sqlpath
	 * @return
	 */
	protected String getStatement(String sqlpath) {
		String truelySqlPath = parseTruelySqlpath(sqlpath);
		String statement = ReadableClasspathSqlResourceManager.getStatement(truelySqlPath);
		// A blank statement fails, and the message names the resolved path.
		if(StrKit.isBlank(statement)){
			throw new HORMException("SQL语句为空, 资源:"+truelySqlPath);
		}

		return statement;
	}

	protected String getRealStatment(String sqlpath) {
		return getStatement(sqlpath);
	}
	
	protected String getRealSqlPostfix() {
		// Example: a value 'x' and postfix '.sql' give '_x.sql'.
		return "_" + dbtype.getValue() + sqlPostfix;
	}
	
	/**
	 * 解析真实的SQL资源路径
	 * 
	 * @param sqlpath
	 * @return
	 */
	protected String parseTruelySqlpath(String sqlpath) {
		
		if(dbtype == null) {
			return sqlpath; //SQL资源文件中, 表示SQL不需要区分不同数据库
		}
		
		String dbtypePostfix = getRealSqlPostfix();
		boolean endsWithDbtypePostfix = sqlpath.endsWith(dbtypePostfix); //SQL资源已经带了数据库后缀
		if(endsWithDbtypePostfix) {
			return sqlpath;
		}
		
		// The last occurrence of the postfix is where the database suffix is inserted; an index
		// below 1 means the postfix is missing or nothing precedes it. Example: 'user/find.sql'
		// with value 'x' becomes 'user/find_x.sql'.
		int index = sqlpath.lastIndexOf(sqlPostfix);
		if(index < 1) {
			throw new HORMException("invalid sql resource file");
		}
		
		return sqlpath.substring(0, index) + dbtypePostfix;
	}
	
	private Pair parseSqlUseKey(String key, String statement, Map<String, Object> params) {
		return new SqlLexerBasedParser(key, statement).apply(params);
	}
	
	/**
	 * 解析SQL语句.
	 */
	@Override
	public Pair parseSql(String statement, String type, Map<String, Object> params) {
		// A null key makes SqlLexerBasedParser derive the cache key from the statement text; type
		// is not used.
		return parseSqlUseKey(null, statement, params);
	}
	
	@Override
	public String parseSqlPart(String statement, String type, Map<String, Object> params) {
		return (String) parseSql(statement, type, params).getFirst();
	}
}
