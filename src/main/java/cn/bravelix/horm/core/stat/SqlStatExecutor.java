/*
 * Tracks SQL statements still running and reports slow or finished ones to the configured
 * SqlExecutedHandler. receiveSql sends "before" events into the executedSql map keyed by sequence
 * id, and "after" events remove the entry and report completion with the used time. A daemon
 * thread launched by start() scans the map about every 100 ms and removes and reports as timed out
 * any entry older than the configured threshold. A statement that overruns is thus reported once
 * as a timeout, and its later "after" event still reports it done. stop() interrupts the thread,
 * which clears the map as it exits.
 */
package cn.bravelix.horm.core.stat;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * SQL执行统计
 */
class SqlStatExecutor {

     /**
      * In-flight statements keyed by seq; written by receiveSql callers and read and pruned by the
      * scanner thread at the same time.
      */
     private final ConcurrentHashMap<String, SqlStatInfo> executedSql = new ConcurrentHashMap<>();



     /**
      * Compare-and-set on this flag lets only the first of several start calls launch a scanner
      * thread.
      */
     private final AtomicBoolean started = new AtomicBoolean(false);

     /**
      * Set by start and checked by the scan loop; it is not reset by stop.
      */
     private Thread detectSlowlySqlThread = null;


     boolean isStarted(){
         return started.get();
     }

     void start(){
         // A start while already running only logs and returns.
         if (!started.compareAndSet(false, true)){
             GLog.info("SqlStatExecutor has started.");
             return;
         }

         GLog.info("SQL统计启动中 ... ");
         detectSlowlySqlThread = new Thread(this::detectSlowlySql);
         // Daemon, so the scanner never keeps the JVM alive.
         detectSlowlySqlThread.setDaemon(true);
         detectSlowlySqlThread.start();
         GLog.info("SQL统计已启动");
     }

     void stop(){
         // Only the running-to-stopped transition interrupts; the loop also sees started turn
         // false and exits.
         if (started.compareAndSet(true, false)){
             if (detectSlowlySqlThread != null){
                 GLog.info("SQL统计停止中...");
                 detectSlowlySqlThread.interrupt();
             }
         }
     }


    /**
     * SQL执行开始
     */
    private void receiveSqlBefore(String seq, String datasoureName, String nativeSql, Long time){
        long current = System.currentTimeMillis();
        // Rejects blank keys, a null start time or one in the future; for example time = now + 5
        // ms is logged and not tracked.
        if (StrKit.isBlank(seq) || StrKit.isBlank(datasoureName) || StrKit.isBlank(nativeSql) || time == null || time > current){
            GLog.error("参数异常，seq：{}，datasoureName：{}，time：{}，nativeSql：{}", seq, datasoureName, time, nativeSql);
            return;
        }
        SqlStatInfo sqlStatInfo = new SqlStatInfo();
        sqlStatInfo.setNativeSql(nativeSql);
        sqlStatInfo.setSeq(seq);
        sqlStatInfo.setDatasoureName(datasoureName);
        sqlStatInfo.setTime(time);
        // A repeated seq replaces the earlier entry.
        executedSql.put(seq, sqlStatInfo);
    }


    /**
     * SQL执行完成
     */
    private void receiveSqlAfter(String seq, String datasoureName, String nativeSql, Long usedTime, Throwable error){
        // Only seq is checked here; the other values, even null, pass straight to the handler.
        if (StrKit.isBlank(seq)){
            GLog.error("参数异常，seq：{}", seq);
            return;
        }
        // Removing first stops the scanner from later reporting this seq as a timeout; if it
        // already timed out, the remove does nothing and done is still reported.
        executedSql.remove(seq);
        onExecuteDone(seq, datasoureName, nativeSql, usedTime, error);
    }



    /**
     * 接收SQL执行信息
     * @param seq
     * @param type: before after
     * @param datasoureName
     * @param nativeSql
     * @param time before: 执行开始时间  after:执行耗时
     * @param error
     */
    void receiveSql(String type, String seq, String datasoureName, String nativeSql, Long time, Throwable error){
        if (StrKit.isBlank(type)){
            GLog.error("参数异常，type不能为空");
            return;
        }

        // type is matched case-sensitively against "before" and "after".
        if (SqlStatInfo.SQL_TYPE_BEFORE.equals(type)){
            receiveSqlBefore(seq, datasoureName, nativeSql, time);
        }else if (SqlStatInfo.SQL_TYPE_AFTER.equals(type)){
            receiveSqlAfter(seq, datasoureName, nativeSql, time, error);
        }else {
            GLog.error("参数异常，type：{}", type);
        }
    }


    void detectSlowlySql(){
        // Keeps scanning until the executor is stopped or this thread is interrupted.
        while (detectSlowlySqlThread != null && started.get() && !Thread.currentThread().isInterrupted()){
            try {
                Iterator<String> iterator = executedSql.keySet().iterator();
                while (iterator.hasNext()){
                    String seq = iterator.next();
                    // May be null when an "after" event removed the entry between iteration and
                    // lookup.
                    SqlStatInfo sqlStatInfo = executedSql.get(seq);
                    if (sqlStatInfo == null){
                        continue;
                    }
                    long diff = System.currentTimeMillis() - sqlStatInfo.getTime();
                    // The threshold is read for each entry, so a changed setting applies on the
                    // next check.
                    long threshold = OrmConfigHolder.getSqlExecuteTimeThreshold();
                    // Example: started at 1000 ms, now 1600, threshold 500 gives diff 600 > 500,
                    // so it is reported; at diff exactly 500 it waits for a later scan.
                    if (diff > threshold){
                        // Removed before reporting so each slow statement is reported as a timeout
                        // at most once.
                        executedSql.remove(seq);
                        onExecuteTimeout(sqlStatInfo, threshold);
                    }
                }
            } catch (Exception e) {
                GLog.error("detectSlowlySql error " + e.getMessage(), e);
            }

            // Pauses about 100 ms between scans; an interrupt ends the park early and the loop
            // condition then exits.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
        }

        // Drops entries left unreported once scanning stops.
        executedSql.clear();
        GLog.info("SQL统计已停止");
    }

    /**
     * Timeout hook, overridable; passes the threshold in use, not the elapsed time.
     */
    protected void onExecuteTimeout(SqlStatInfo sqlStatInfo, long thresholdMillSeconds){
        SqlExecutedHandlerManager.getSqlExecutedHandler().onTimeout(sqlStatInfo.getDatasoureName(), sqlStatInfo.getNativeSql(), thresholdMillSeconds);
    }

    protected void onExecuteDone(String seq, String datasoureName, String nativeSql, Long usedTime, Throwable error) {
        SqlExecutedHandlerManager.getSqlExecutedHandler().onDone(datasoureName, nativeSql, usedTime, error);
   }



}
