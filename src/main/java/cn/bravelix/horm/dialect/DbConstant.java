/*
 * Twelve lowercase string identifiers for databases, each value spelled the same as its field
 * name, held as plain constants in a final class.
 */
package cn.bravelix.horm.dialect;

/**
 * 数据库常量名称。自定义方言等应与此处名字一致
 */
public final class DbConstant {

    public static final String mysql = "mysql";

    public static final String oracle = "oracle";

    public static final String dameng = "dameng";

    public static final String sqlserver = "sqlserver";

    public static final String db2 = "db2";

    public static final String derby = "derby";

    public static final String postgresql = "postgresql";

    public static final String h2 = "h2";

    public static final String clickhouse = "clickhouse";

    public static final String sqlite = "sqlite";

    public static final String hsqldb = "hsqldb";

    public static final String duckdb = "duckdb";
}
