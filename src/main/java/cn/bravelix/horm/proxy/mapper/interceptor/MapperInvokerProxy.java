package cn.bravelix.horm.proxy.mapper.interceptor;

import cn.bravelix.horm.interceptor.Invocation;
import cn.bravelix.horm.proxy.mapper.invoker.MapperInvoker;

import java.lang.reflect.Proxy;

/**
 * Wraps a mapper invoker so that each invoke(methodMetadata, tuple) runs through the mapper
 * interceptor: args[0] of the Invocation is the MapperMethodMetadata, args[1] the Tuple.
 */
public final class MapperInvokerProxy {

    private MapperInvokerProxy() {
    }

    public static MapperInvoker create(MapperInvoker target) {
        return (MapperInvoker) Proxy.newProxyInstance(MapperInvoker.class.getClassLoader(),
                new Class[] { MapperInvoker.class }, (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(target, args)
                        : MapperInterceptorManager.INSTANCE.getInterceptor().intercept(new Invocation(target, method, args)));
    }
}
