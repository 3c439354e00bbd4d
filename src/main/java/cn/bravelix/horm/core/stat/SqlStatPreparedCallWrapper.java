/*
 * Wraps a PreparedCallable so that each statement sends a BEFORE and an AFTER record to one shared
 * SqlStatExecutor. The executor is started lazily on the first wrapped call.
 */
package cn.bravelix.horm.core.stat;

import cn.bravelix.horm.core.common.PreparedCallWrapper;
import cn.bravelix.horm.core.common.PreparedCallable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Reports each statement to the statistics: its start before it runs, its time and error after.
 * The statistics start with the first statement.
 */
public class SqlStatPreparedCallWrapper implements PreparedCallWrapper {

    private static final SqlStatExecutor SQL_STAT_EXECUTOR = new SqlStatExecutor();

    private static final AtomicLong SEQ = new AtomicLong();

    @Override
    public <T> PreparedCallable<T> wrap(PreparedCallable<T> preparedCallable) {
        return (dataSourceName, conn, sql, paramsObj) -> {
            if (!SQL_STAT_EXECUTOR.isStarted()) {
                SQL_STAT_EXECUTOR.start();
            }
            // A global counter gives each statement a sequence number that ties its two records
            // together.
            String seq = String.valueOf(SEQ.incrementAndGet());
            long start = System.currentTimeMillis();
            // The BEFORE record carries the start timestamp and the AFTER record the elapsed ms:
            // started at 1000 and done at 1250 gives 250.
            SQL_STAT_EXECUTOR.receiveSql(SqlStatInfo.SQL_TYPE_BEFORE, seq, dataSourceName, sql, start, null);
            Throwable error = null;
            try {
                return preparedCallable.call(dataSourceName, conn, sql, paramsObj);
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                // Runs on success, with error null, and on failure alike; the caught throwable has
                // already been rethrown unchanged.
                SQL_STAT_EXECUTOR.receiveSql(SqlStatInfo.SQL_TYPE_AFTER, seq, dataSourceName, sql, System.currentTimeMillis() - start, error);
            }
        };
    }
}
