/*
 * Marker interface that adds no members to Interceptor and identifies command interceptors.
 */
package cn.bravelix.horm.proxy.command.interceptor;

import cn.bravelix.horm.interceptor.Interceptor;

public interface CommandInterceptor extends Interceptor {
}
