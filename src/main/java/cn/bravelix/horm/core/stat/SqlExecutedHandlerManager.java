/*
 * Resolves the SqlExecutedHandler once and caches it: the first ServiceLoader implementation from
 * the default class loader, else a nested handler that reports through GLog.
 */
package cn.bravelix.horm.core.stat;

import cn.bravelix.horm.util.ClassUtil;
import cn.bravelix.horm.util.GLog;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Gives the user's SqlExecutedHandler, found through ServiceLoader, else one that logs.
 */
public final class SqlExecutedHandlerManager {

    private static volatile SqlExecutedHandler sqlExecutedHandler;

    private SqlExecutedHandlerManager() {
    }

    public static SqlExecutedHandler getSqlExecutedHandler() {
        if (sqlExecutedHandler == null) {
            Iterator<SqlExecutedHandler> it = ServiceLoader.load(SqlExecutedHandler.class, ClassUtil.getDefaultClassLoader()).iterator();
            sqlExecutedHandler = it.hasNext() ? it.next() : new LogSqlExecutedHandler();
        }
        return sqlExecutedHandler;
    }

    /**
     * Logs slow statements as warnings and failed ones as errors.
     */
    static class LogSqlExecutedHandler implements SqlExecutedHandler {

        @Override
        public void onTimeout(String dataSourceName, String nativeSql, long timeoutMs) {
            // Slow statements log at warn level with the datasource name, the threshold in ms and
            // the native SQL.
            GLog.warn("[{}] SQL执行超过{}ms: {}", dataSourceName, timeoutMs, nativeSql);
        }

        @Override
        public void onDone(String dataSourceName, String nativeSql, Long time, Throwable error) {
            if (error != null) {
                // Failures log at error level with the elapsed ms, passing the throwable as a
                // final extra argument after the placeholders.
                GLog.error("[{}] SQL执行失败, 耗时{}ms: {}", dataSourceName, time, nativeSql, error);
            } else {
                // Successful runs log only at debug level.
                GLog.debug("[{}] SQL执行完毕, 耗时{}ms: {}", dataSourceName, time, nativeSql);
            }
        }
    }
}
