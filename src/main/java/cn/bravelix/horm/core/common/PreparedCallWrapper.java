/*
 * Decorates a prepared-call callback, returning a callback with the same result type.
 */
package cn.bravelix.horm.core.common;

public interface PreparedCallWrapper {
    <T> PreparedCallable<T> wrap(PreparedCallable<T> preparedCallable);
}
