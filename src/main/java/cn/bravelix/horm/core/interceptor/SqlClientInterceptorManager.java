/*
 * Single shared manager for SQL client interceptors that hands the generic interceptor manager two
 * sources: the interceptor from ORM configuration and a pass-through fallback.
 */
package cn.bravelix.horm.core.interceptor;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.interceptor.InterceptorManager;
import cn.bravelix.horm.interceptor.Invocation;

class SqlClientInterceptorManager extends InterceptorManager<SqlClientInterceptor> {
    static SqlClientInterceptorManager INSTANCE = new SqlClientInterceptorManager(SqlClientInterceptor.class);

    @Override
    protected SqlClientInterceptor getFromConfig() {
        return OrmConfigHolder.getSqlClientInterceptor();
    }

    @Override
    protected SqlClientInterceptor getDefault() {
        // The fallback only proceeds with the invocation, adding nothing around SQL execution.
        return Invocation::proceed;
    }

    /**
     * Private, so INSTANCE is the only manager created.
     */
    private SqlClientInterceptorManager(Class<SqlClientInterceptor> sqlClientInterceptorClass) {
       super(sqlClientInterceptorClass);
    }
}
