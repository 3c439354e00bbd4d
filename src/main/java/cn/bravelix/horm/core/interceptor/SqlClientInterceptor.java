package cn.bravelix.horm.core.interceptor;

import cn.bravelix.horm.interceptor.Interceptor;

/**
 * sql执行拦截器
 */
public interface SqlClientInterceptor extends Interceptor{

}
