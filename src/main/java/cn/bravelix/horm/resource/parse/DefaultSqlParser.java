package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;

import java.util.Map;

/**
 * The parser of a client: hands each statement to the engine its parse type names (system when
 * none). With a db type, an SQL file path is mapped to the file of that database. The SQL postfix
 * is read from OrmConfigHolder when a statement is parsed, unless one was set.
 */
public class DefaultSqlParser extends SqlParser {

    private DbType dbtype;
    private String sqlPostfix;

    public DefaultSqlParser(DbType dbtype) {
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
        return sqlPostfix == null ? OrmConfigHolder.getOrmConfig().getSqlPostfix() : sqlPostfix;
    }

    @Override
    public void setSqlPostfix(String sqlPostfix) {
        this.sqlPostfix = sqlPostfix;
    }

    private SqlParser getParser(String type) {
        if (StrKit.isBlank(type) || ParseSqlType.SYSTEM.getType().equalsIgnoreCase(type.trim())) {
            return new SystemSqlParser(getSqlPostfix(), dbtype);
        }
        if (ParseSqlType.AVIATOR.getType().equalsIgnoreCase(type.trim())) {
            return new AviatorSqlParser(getSqlPostfix(), dbtype);
        }
        throw new HORMException("unknown parse sql type: " + type);
    }

    @Override
    public Pair parseSql(ClasspathSqlResource resource, Map<String, Object> params) {
        return getParser(resource.getParseSqlType()).parseSql(resource, params);
    }

    @Override
    public String parseSqlPart(ClasspathSqlResource resource, Map<String, Object> params) {
        return getParser(resource.getParseSqlType()).parseSqlPart(resource, params);
    }

    @Override
    public Pair parseSql(String statement, String type, Map<String, Object> params) {
        return getParser(type).parseSql(statement, type, params);
    }

    @Override
    public String parseSqlPart(String statement, String type, Map<String, Object> params) {
        return getParser(type).parseSqlPart(statement, type, params);
    }
}
