/*
 * Subtype of Interceptor with no members of its own; it is the type MapperInterceptorManager
 * manages.
 */
package cn.bravelix.horm.proxy.mapper.interceptor;

import cn.bravelix.horm.interceptor.Interceptor;

public interface MapperInterceptor extends Interceptor {

}
