package cn.bravelix.horm.core.stat;

/**
 * SQL执行情况处理
 */
public interface SqlExecutedHandler {

    /**
     *  sql执行超时
     */
    void onTimeout(String dataSourceName, String nativeSql, long timeoutMs);

    /**
     * sql执行完毕
     */
    void onDone(String dataSourceName, String nativeSql, Long time, Throwable error);

}
