/*
 * Mutable record of one SQL statement in flight: sequence id, data source name, start time and SQL
 * text. Setters return this so fields can be set in a chain.
 */
package cn.bravelix.horm.core.stat;

/**
 * SQL执行信息
 */
public class SqlStatInfo {
    /**
     * Event type strings that SqlStatExecutor.receiveSql matches to route before and after events.
     */
    public static final String SQL_TYPE_BEFORE = "before";
    public static final String SQL_TYPE_AFTER = "after";

    private String seq;
    private String datasoureName;
    /**
     * Start time, compared against System.currentTimeMillis by the scanner, so it must be epoch
     * milliseconds.
     */
    private long time;
    private String nativeSql;

    public String getSeq() {
        return seq;
    }

    public SqlStatInfo setSeq(String seq) {
        this.seq = seq;
        return this;
    }

    public String getDatasoureName() {
        return datasoureName;
    }

    public SqlStatInfo setDatasoureName(String datasoureName) {
        this.datasoureName = datasoureName;
        return this;
    }

    public long getTime() {
        return time;
    }

    public SqlStatInfo setTime(long time) {
        this.time = time;
        return this;
    }

    public String getNativeSql() {
        return nativeSql;
    }

    public SqlStatInfo setNativeSql(String nativeSql) {
        this.nativeSql = nativeSql;
        return this;
    }
}
