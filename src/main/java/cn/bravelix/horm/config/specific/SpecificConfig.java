/*
 * Per-datasource switches that OrmClient.call reads before every statement: whether statistics
 * wrap the statement, and whether the global SqlClientInterceptor applies.
 */
package cn.bravelix.horm.config.specific;

/**
 * The settings of one datasource.
 */
public class SpecificConfig {

    private boolean sqlStatOpen;

    /**
     * True by default, so a datasource uses any configured global interceptor unless this is set
     * off.
     */
    private boolean sqlClientInterceptorEnable = true;

    public boolean isSqlStatOpen() {
        return sqlStatOpen;
    }

    public void setSqlStatOpen(boolean sqlStatOpen) {
        this.sqlStatOpen = sqlStatOpen;
    }

    public boolean isSqlClientInterceptorEnable() {
        return sqlClientInterceptorEnable;
    }

    public void setSqlClientInterceptorEnable(boolean sqlClientInterceptorEnable) {
        this.sqlClientInterceptorEnable = sqlClientInterceptorEnable;
    }
}
