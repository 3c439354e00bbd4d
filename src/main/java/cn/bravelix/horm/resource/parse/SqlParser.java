package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Pair;

import java.util.Map;

/**
 * Turns a template or an SQL file into executable SQL: a Pair of the SQL with ? markers and its
 * Object[] arguments.
 */
public abstract class SqlParser {

    public abstract DbType getDbtype();

    public abstract void setDbtype(DbType dbtype);

    public abstract String getSqlPostfix();

    public abstract void setSqlPostfix(String sqlPostfix);

    public abstract Pair parseSql(ClasspathSqlResource resource, Map<String, Object> params);

    public abstract String parseSqlPart(ClasspathSqlResource resource, Map<String, Object> params);

    public abstract Pair parseSql(String statement, String type, Map<String, Object> params);

    public abstract String parseSqlPart(String statement, String type, Map<String, Object> params);
}
