package cn.bravelix.horm.dialect.sql;

import cn.bravelix.horm.dialect.DbType;
import cn.bravelix.horm.dialect.EnumDbType;
import cn.bravelix.horm.type.handler.TypeHandler;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.Tuple;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the SQL of one database. Each statement comes with its parameters: a Pair of the SQL and
 * an Object[] (a List of Object[] for a batch), or for paging a Tuple of the count SQL, the page
 * SQL and the page parameters to append after the statement's own.
 */
public abstract class SqlBuilder {

    private static final Map<DbType, SqlBuilder> BUILDERS = new ConcurrentHashMap<>();

    /**
     * The builder of a database kind, one shared instance per kind; a kind without a builder of
     * its own gets DefaultSqlBuilder.
     */
    public static SqlBuilder of(DbType dbType) {
        return BUILDERS.computeIfAbsent(dbType, SqlBuilder::create);
    }

    private static SqlBuilder create(DbType dbType) {
        if (!(dbType instanceof EnumDbType)) {
            return new DefaultSqlBuilder();
        }
        switch ((EnumDbType) dbType) {
            case MYSQL:
                return new MySqlSqlBuilder();
            case ORACLE:
                return new OracleSqlBuilder();
            case DAMENG:
                return new DamengSqlBuilder();
            case SQLSERVER:
                return new SqlServerSqlBuilder();
            case DB2:
            case DERBY:
                return new DB2SqlBuilder();
            case POSTGRESQL:
            case DUCKDB:
                return new PostgreSqlSqlBuilder();
            case H2:
                return new H2SqlBuilder();
            case CLICKHOUSE:
                return new ClickHouseSqlBuilder();
            case SQLITE:
                return new SqliteSqlBuilder();
            case HSQLDB:
                return new HsqldbSqlBuilder();
            default:
                return new DefaultSqlBuilder();
        }
    }

    /**
     * Pages are 1-based: (count SQL, page SQL, Object[] page parameters).
     */
    public abstract Tuple buildPaginatorSql(String preSql, int pageNumber, int pageSize);

    /**
     * Deletes the row of the model's primary key.
     */
    public abstract <T> Pair buildDeleteSQL(T t);

    /**
     * Inserts the model's non-null mapped fields.
     */
    public abstract <T> Pair buildInsertSQL(T t);

    /**
     * One statement with a List of Object[], one per element.
     */
    public abstract <T> Pair buildBatchInsertSQL(List<T> dataList);

    /**
     * Updates the row of the model's primary key.
     */
    public abstract <T> Pair buildUpdateSQL(T t);

    /**
     * Each Pair is (field or column name, value); a null value matches IS NULL.
     */
    public abstract Pair buildDeleteByFieldSQL(List<Pair> kvList, Class<?> clz);

    public abstract Pair buildQueryByFieldSQL(List<Pair> kvList, Class<?> clz);

    public abstract Pair buildQueryByFieldSQL(List<Pair> kvList, Class<?> clz, String[] fields);

    public abstract String buildSimpleQuery(Class<?> clz);

    public abstract String buildSimpleQuery(Class<?> clz, String[] fields);

    /**
     * A cheap query that tells whether a connection still works.
     */
    public abstract String buildValidateQuery();

    public abstract String getTable(Class<?> clz);

    public abstract String getTableColumn(Class<?> clz, String prop);

    public abstract String[] buildCreateTableDDL(Class<?> clz);

    /**
     * A value of a field with a TypeHandler is wrapped in a TypedParameter.
     */
    protected Object convertValue(TypeHandler<?> typeHandler, Object v) {
        return DefaultFlusentSqlBuildHelper.convertValue(typeHandler, v);
    }
}
