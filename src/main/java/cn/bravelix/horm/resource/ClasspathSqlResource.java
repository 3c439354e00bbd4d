package cn.bravelix.horm.resource;

/**
 * An SQL file on the class path, with the engine that parses it.
 */
public class ClasspathSqlResource {

    private final String sqlpath;

    private final String parseSqlType;

    public ClasspathSqlResource(String sqlpath, String parseSqlType) {
        this.sqlpath = sqlpath;
        this.parseSqlType = parseSqlType;
    }

    public String getSqlpath() {
        return sqlpath;
    }

    public String getParseSqlType() {
        return parseSqlType;
    }
}
