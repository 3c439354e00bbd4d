/*
 * Supplies the interceptor that CommandInvokerProxy runs around each command invoke, with
 * OrmConfigHolder as the configured source and a pass-through as the default.
 */
package cn.bravelix.horm.proxy.command.interceptor;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.interceptor.InterceptorManager;
import cn.bravelix.horm.interceptor.Invocation;

class CommandInterceptorManager extends InterceptorManager<CommandInterceptor> {
    /**
     * Single shared instance used within this package.
     */
    static CommandInterceptorManager INSTANCE = new CommandInterceptorManager(CommandInterceptor.class);

    /**
     * Private, so INSTANCE stays the only manager; the class token goes up to InterceptorManager.
     */
    private CommandInterceptorManager(final Class<CommandInterceptor> clazz) {
        super(clazz);
    }

    @Override
    protected CommandInterceptor getFromConfig() {
        return OrmConfigHolder.getCommandInterceptor();
    }

    @Override
    protected CommandInterceptor getDefault() {
        // With nothing configured, the call simply proceeds unchanged.
        return Invocation::proceed;
    }
}
