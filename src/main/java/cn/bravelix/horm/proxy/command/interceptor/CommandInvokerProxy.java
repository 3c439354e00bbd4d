package cn.bravelix.horm.proxy.command.interceptor;

import cn.bravelix.horm.interceptor.Invocation;
import cn.bravelix.horm.proxy.command.invoker.CommandInvoker;

import java.lang.reflect.Proxy;

/**
 * Wraps a command invoker so that each invoke(methodMetadata, tuple) runs through the command
 * interceptor: args[0] of the Invocation is the CommandMethodMetadata, args[1] the Tuple.
 */
public final class CommandInvokerProxy {

    private CommandInvokerProxy() {
    }

    public static CommandInvoker create(CommandInvoker target) {
        return (CommandInvoker) Proxy.newProxyInstance(CommandInvoker.class.getClassLoader(),
                new Class[] { CommandInvoker.class }, (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(target, args)
                        : CommandInterceptorManager.INSTANCE.getInterceptor().intercept(new Invocation(target, method, args)));
    }
}
