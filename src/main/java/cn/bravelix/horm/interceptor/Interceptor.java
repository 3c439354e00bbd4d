/*
 * Hook that takes an invocation and returns a result, and may throw any Throwable.
 */
package cn.bravelix.horm.interceptor;

public interface Interceptor {
    Object intercept(Invocation invocation) throws Throwable;
}
