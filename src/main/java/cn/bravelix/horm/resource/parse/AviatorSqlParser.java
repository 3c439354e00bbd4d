/*
 * Turns a SQL resource into executable SQL by choosing the database-specific resource path,
 * loading its text from ClasspathSqlResourceManager, compiling that text as an Aviator expression
 * and running it against the caller's parameters. Compiled expressions are cached under the
 * resource path, or under a key generated from the text when a raw statement is passed. A full
 * parse returns a Pair, made either by the expression itself or by the question-mark placeholder
 * parser; a part parse returns only the result text.
 */
package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.ClasspathSqlResourceManager;
import cn.bravelix.horm.util.CacheKeyGenerator;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.util.Map;

class AviatorSqlParser extends SqlParser {

    private DbType dbtype;
    private String sqlPostfix;

    public AviatorSqlParser(String sqlPostfix, DbType dbtype) {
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


    @Override
    public Pair parseSql(ClasspathSqlResource sqlResource, Map<String, Object> params) {
        // The path is resolved here and again inside getStatement; the second pass returns it
        // unchanged because it already ends with the database postfix.
        String sqlpath = parseTruelySqlpath(sqlResource.getSqlpath());
        String statement = getStatement(sqlpath);
        return parseSqlUseKey(sqlpath, statement, params);
    }

    @Override
    public String parseSqlPart(ClasspathSqlResource sqlResource, Map<String, Object> params) {
        String sqlpath = parseTruelySqlpath(sqlResource.getSqlpath());
        String statement = getStatement(sqlpath);
        return parseSqlPartUseKey(sqlpath, statement, params);
    }

    protected String getStatement(String sqlpath) {
        String truelySqlPath = parseTruelySqlpath(sqlpath);
        String statement = ClasspathSqlResourceManager.getStatement(truelySqlPath);
        if (StrKit.isBlank(statement)) {
            throw new HORMException("SQL语句为空, 资源:" + truelySqlPath);
        }
        return statement;
    }

    /**
     * For example, with sqlPostfix ".sql" and a db type whose value is mysql, this yields
     * "_mysql.sql".
     */
    protected String getRealSqlPostfix() {
        return "_" + dbtype.getValue() + sqlPostfix;
    }


    protected String parseTruelySqlpath(String sqlpath) {
        if (dbtype == null) {
            return sqlpath;
        }
        String dbtypePostfix = getRealSqlPostfix();
        boolean endsWithDbtypePostfix = sqlpath.endsWith(dbtypePostfix);
        if (endsWithDbtypePostfix) {
            return sqlpath;
        }

        int index = sqlpath.lastIndexOf(sqlPostfix);
        // Fails when the postfix is absent (index -1) and when it starts the path (index 0), since
        // there is then no base name. For example, "user/find.sql" gives index 9 and becomes
        // "user/find_mysql.sql".
        if (index < 1) {
            throw new HORMException("invalid sql resource file");
        }

        return sqlpath.substring(0, index) + dbtypePostfix;
    }


    private Pair parseSqlUseKey(String sqlKey, String statement, Map<String, Object> params) {
        String cacheKey = sqlKey == null ? CacheKeyGenerator.generateCacheKey(statement) : sqlKey;
        // With caching on, Aviator reuses the compiled expression stored under this key, so the
        // key rather than the statement text decides a cache hit.
        Expression exp = AviatorEvaluator.compile(cacheKey, statement, true);

        Object ret = exp.execute(params);
        if (ret instanceof Pair) {
            return (Pair) ret;
        }
        // A non-Pair result is turned into text and handed, with the same params, to the
        // question-mark placeholder parser to build the Pair.
        return PlaceholderParser.INSTANCE_QM.parseSql(ret.toString(), params);
    }

    @Override
    public Pair parseSql(String statement, String type, Map<String, Object> params) {
        return parseSqlUseKey(null, statement, params);
    }


    private String parseSqlPartUseKey(String sqlKey, String statement, Map<String, Object> params) {
        String cacheKey = sqlKey == null ? CacheKeyGenerator.generateCacheKey(statement) : sqlKey;
        Expression exp = AviatorEvaluator.compile(cacheKey, statement, true);

        Object ret = exp.execute(params);
        return ret.toString();
    }


    @Override
    public String parseSqlPart(String statement, String type, Map<String, Object> params) {
        return parseSqlPartUseKey(null, statement,  params);
    }

}
