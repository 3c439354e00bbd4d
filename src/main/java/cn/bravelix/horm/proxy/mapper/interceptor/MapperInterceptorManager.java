/*
 * Holds one shared InterceptorManager for MapperInterceptor, created when the class loads. Its two
 * hooks supply the interceptor from OrmConfigHolder and a default interceptor that does nothing
 * but proceed.
 */
package cn.bravelix.horm.proxy.mapper.interceptor;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.interceptor.InterceptorManager;
import cn.bravelix.horm.interceptor.Invocation;

class MapperInterceptorManager extends InterceptorManager<MapperInterceptor> {
    static MapperInterceptorManager INSTANCE = new MapperInterceptorManager(MapperInterceptor.class);
    
    private MapperInterceptorManager(final Class<MapperInterceptor> clazz) {
        super(clazz);
    }
    
    @Override
    protected MapperInterceptor getFromConfig() {
        return OrmConfigHolder.getMapperInterceptor();
    }
    
    @Override
    protected MapperInterceptor getDefault() {
        // The lambda only passes the invocation on and returns its result, so the default adds no
        // behaviour around a mapper call.
        return Invocation::proceed;
    }
}
