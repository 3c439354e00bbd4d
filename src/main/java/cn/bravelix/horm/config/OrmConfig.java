/*
 * Mutable holder of the global settings and their defaults. OrmConfigHolder.init keeps this very
 * instance, so code that reads a field on every call sees later setter calls. OrmClient.call reads
 * debug and print-sql-use-time that way, while the interceptor class names take effect only once,
 * at init.
 */
package cn.bravelix.horm.config;

import java.sql.Connection;

/**
 * The global settings, read from the horm.config.* keys.
 */
public class OrmConfig {

    private boolean parseSqlPathDbtype = false;
    private boolean cacheModelOnStart = false;
    /**
     * Passed to ProxyScanner.registerCommands, and only under the NORMAL environment.
     */
    private String commandScanPackage;
    /**
     * When on, OrmClient.call logs each statement's SQL and parameters before the statement runs.
     */
    private boolean debug = false;
    private boolean cacheKeyMd5 = false;
    private String modelMapStrategy;
    private String modelScanPackage;
    /**
     * This and mapperPostfix go to ProxyScanner.registerMappers, and only under NORMAL.
     */
    private String mapperScanPackage;
    private String mapperPostfix = "Mapper";
    /**
     * When off, toBeans upper-cases both the mapped column names and the result labels before
     * matching them, so the label user_NAME finds the column USER_NAME; when on, only an exact
     * match counts.
     */
    private boolean caseSensitive = false;
    /**
     * Logs, for each statement, the milliseconds from fetching the connection through releasing
     * it, even when the statement fails.
     */
    private boolean printSqlUseTime = false;
    private boolean optimisticLockEnable = false;
    private String sqlPostfix = ".sql";
    /**
     * A java.sql.Connection isolation constant, READ_COMMITTED by default.
     */
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Default for any datasource without its own SpecificConfig entry; SpecificConfigHolder copies
     * it into the fallback it builds.
     */
    private boolean sqlStatOpen = false;
    /**
     * Read through OrmConfigHolder.getSqlExecuteTimeThreshold, which forwards to this field.
     */
    private long sqlExecuteTimeThreshold = 3000L;
    /**
     * Fully qualified class names, each instantiated once by OrmConfigHolder.init through its
     * no-arg constructor; a blank name leaves that interceptor null.
     */
    private String interceptorClass;
    private String mapperInterceptorClass;
    private String commandInterceptorClass;
    /**
     * Handed to AviatorFunctionLoader together with the rest of this config during init.
     */
    private String functionClass;

    public boolean isParseSqlPathDbtype() {
        return parseSqlPathDbtype;
    }

    public void setParseSqlPathDbtype(boolean parseSqlPathDbtype) {
        this.parseSqlPathDbtype = parseSqlPathDbtype;
    }

    public boolean isCacheModelOnStart() {
        return cacheModelOnStart;
    }

    public void setCacheModelOnStart(boolean cacheModelOnStart) {
        this.cacheModelOnStart = cacheModelOnStart;
    }

    public String getCommandScanPackage() {
        return commandScanPackage;
    }

    public void setCommandScanPackage(String commandScanPackage) {
        this.commandScanPackage = commandScanPackage;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isCacheKeyMd5() {
        return cacheKeyMd5;
    }

    public void setCacheKeyMd5(boolean cacheKeyMd5) {
        this.cacheKeyMd5 = cacheKeyMd5;
    }

    public String getModelMapStrategy() {
        return modelMapStrategy;
    }

    public void setModelMapStrategy(String modelMapStrategy) {
        this.modelMapStrategy = modelMapStrategy;
    }

    public String getModelScanPackage() {
        return modelScanPackage;
    }

    public void setModelScanPackage(String modelScanPackage) {
        this.modelScanPackage = modelScanPackage;
    }

    public String getMapperScanPackage() {
        return mapperScanPackage;
    }

    public void setMapperScanPackage(String mapperScanPackage) {
        this.mapperScanPackage = mapperScanPackage;
    }

    public String getMapperPostfix() {
        return mapperPostfix;
    }

    public void setMapperPostfix(String mapperPostfix) {
        this.mapperPostfix = mapperPostfix;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isPrintSqlUseTime() {
        return printSqlUseTime;
    }

    public void setPrintSqlUseTime(boolean printSqlUseTime) {
        this.printSqlUseTime = printSqlUseTime;
    }

    public boolean isOptimisticLockEnable() {
        return optimisticLockEnable;
    }

    public void setOptimisticLockEnable(boolean optimisticLockEnable) {
        this.optimisticLockEnable = optimisticLockEnable;
    }

    public String getSqlPostfix() {
        return sqlPostfix;
    }

    public void setSqlPostfix(String sqlPostfix) {
        this.sqlPostfix = sqlPostfix;
    }

    public int getTransactionIsolation() {
        return transactionIsolation;
    }

    public void setTransactionIsolation(int transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    public boolean isSqlStatOpen() {
        return sqlStatOpen;
    }

    public void setSqlStatOpen(boolean sqlStatOpen) {
        this.sqlStatOpen = sqlStatOpen;
    }

    public long getSqlExecuteTimeThreshold() {
        return sqlExecuteTimeThreshold;
    }

    public void setSqlExecuteTimeThreshold(long sqlExecuteTimeThreshold) {
        this.sqlExecuteTimeThreshold = sqlExecuteTimeThreshold;
    }

    public String getInterceptorClass() {
        return interceptorClass;
    }

    public void setInterceptorClass(String interceptorClass) {
        this.interceptorClass = interceptorClass;
    }

    public String getMapperInterceptorClass() {
        return mapperInterceptorClass;
    }

    public void setMapperInterceptorClass(String mapperInterceptorClass) {
        this.mapperInterceptorClass = mapperInterceptorClass;
    }

    public String getCommandInterceptorClass() {
        return commandInterceptorClass;
    }

    public void setCommandInterceptorClass(String commandInterceptorClass) {
        this.commandInterceptorClass = commandInterceptorClass;
    }

    public String getFunctionClass() {
        return functionClass;
    }

    public void setFunctionClass(String functionClass) {
        this.functionClass = functionClass;
    }
}
