/*
 * Interceptor for both commands and mappers. It appends "command name=result" or "mapper
 * name=result" to the static CALLS list, which InterceptorTest reads.
 */
package cn.bravelix.horm.proxy.it;

import cn.bravelix.horm.interceptor.Invocation;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.proxy.command.interceptor.CommandInterceptor;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.interceptor.MapperInterceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes the method of each intercepted command or mapper call, and its result.
 */
public class Counter implements CommandInterceptor, MapperInterceptor {
    public static final List<String> CALLS = new ArrayList<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object md = invocation.getArgs()[0];
        // The first argument is the method's metadata. Anything other than CommandMethodMetadata
        // is taken to be MapperMethodMetadata.
        String method = md instanceof CommandMethodMetadata c ? "command " + c.getMethod().getName()
                : "mapper " + ((MapperMethodMetadata) md).getMethod().getName();
        // The entry is added only after proceed() returns, so a call that throws leaves no entry.
        Object result = invocation.proceed();
        CALLS.add(method + "=" + result);
        return result;
    }
}
