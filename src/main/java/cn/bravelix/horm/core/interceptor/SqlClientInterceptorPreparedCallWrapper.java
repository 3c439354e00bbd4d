/*
 * Wraps a PreparedCallable so each call is handed to the SqlClientInterceptor as an Invocation on
 * the callable's call method. The interceptor gets the original callable as target and can run the
 * statement through proceed.
 */
package cn.bravelix.horm.core.interceptor;

import cn.bravelix.horm.core.common.PreparedCallWrapper;
import cn.bravelix.horm.core.common.PreparedCallable;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.interceptor.Invocation;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs each statement through the SqlClientInterceptor. The invocation's target is the statement,
 * its arguments (dataSourceName, conn, sql, params).
 */
public class SqlClientInterceptorPreparedCallWrapper implements PreparedCallWrapper {

    private static final Method CALL;

    static {
        try {
            // Looked up once; a failure here makes the class unusable through
            // ExceptionInInitializerError.
            CALL = PreparedCallable.class.getMethod("call", String.class, Connection.class, String.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> PreparedCallable<T> wrap(PreparedCallable<T> preparedCallable) {
        return (dataSourceName, conn, sql, paramsObj) -> {
            Invocation invocation = new Invocation(preparedCallable, CALL, new Object[]{dataSourceName, conn, sql, paramsObj});
            try {
                return (T) SqlClientInterceptorManager.INSTANCE.getInterceptor().intercept(invocation);
            } catch (SQLException | RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new HORMException(e);
            }
        };
    }
}
