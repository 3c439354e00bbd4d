/*
 * Keeps the global settings, and the interceptors built from them, in static volatile fields that
 * the rest of the library reads. init must run first: it stores the OrmConfig (a fresh default one
 * for null), instantiates the three interceptors from their class names and loads the Aviator
 * functions. Under NORMAL it also registers command and mapper proxies and can warm the model
 * cache. Because the OrmConfig reference itself is kept, readers see later setter calls on it,
 * while the interceptors stay as they were built at init.
 */
package cn.bravelix.horm.config;

import cn.bravelix.horm.core.interceptor.SqlClientInterceptor;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.interceptor.Interceptor;
import cn.bravelix.horm.model.anno.Model;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.proxy.ProxyScanner;
import cn.bravelix.horm.proxy.command.interceptor.CommandInterceptor;
import cn.bravelix.horm.proxy.mapper.interceptor.MapperInterceptor;
import cn.bravelix.horm.util.ClassUtil;
import cn.bravelix.horm.util.StrKit;

/**
 * The global settings of the running library. Before init every getter answers the defaults of
 * OrmConfig.
 */
public final class OrmConfigHolder {

    /**
     * Starts as a default instance, so getters such as isCaseSensitive work before init instead of
     * throwing.
     */
    private static volatile OrmConfig ormConfig = new OrmConfig();

    private static volatile ServiceEnvironment serviceEnvironment;

    private static volatile SqlClientInterceptor sqlClientInterceptor;

    private static volatile MapperInterceptor mapperInterceptor;

    private static volatile CommandInterceptor commandInterceptor;

    private OrmConfigHolder() {
    }

    public static void init(ServiceEnvironment environment, OrmConfig config) {
        ormConfig = config == null ? new OrmConfig() : config;
        serviceEnvironment = environment;
        // Each interceptor is null when its class name is blank; hasMapperInterceptor and
        // hasCommandInterceptor test exactly that null.
        sqlClientInterceptor = newInterceptor(ormConfig.getInterceptorClass(), SqlClientInterceptor.class);
        mapperInterceptor = newInterceptor(ormConfig.getMapperInterceptorClass(), MapperInterceptor.class);
        commandInterceptor = newInterceptor(ormConfig.getCommandInterceptorClass(), CommandInterceptor.class);
        new AviatorFunctionLoader(ormConfig).load();
        // Only under NORMAL does init scan packages itself; under SPRINGBOOT it skips proxy
        // registration and model caching here.
        if (environment == ServiceEnvironment.NORMAL) {
            ProxyScanner.registerCommands(ormConfig.getCommandScanPackage());
            ProxyScanner.registerMappers(ormConfig.getMapperScanPackage(), ormConfig.getMapperPostfix());
            // Both the switch and a non-blank package are required; each class carrying @Model is
            // passed to ModelCacheUtil.getModelFabric, and the result is discarded.
            if (ormConfig.isCacheModelOnStart() && StrKit.isNotBlank(ormConfig.getModelScanPackage())) {
                ClassUtil.getClasses(ormConfig.getModelScanPackage()).stream()
                        .filter(c -> c.isAnnotationPresent(Model.class)).forEach(ModelCacheUtil::getModelFabric);
            }
        }
    }

    /**
     * Loads and initializes the class through the thread's context class loader and calls its
     * declared no-arg constructor. A missing class or constructor, a failed constructor, or an
     * instance not of the expected type becomes a HORMException naming both, so a bad setting
     * makes init fail.
     */
    private static <T extends Interceptor> T newInterceptor(String className, Class<T> type) {
        if (StrKit.isBlank(className)) {
            return null;
        }
        try {
            // Trimming lets a configured name carry surrounding spaces.
            Class<?> clazz = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new HORMException("invalid " + type.getSimpleName() + ": " + className, e);
        }
    }

    public static OrmConfig getOrmConfig() {
        return ormConfig;
    }

    public static ServiceEnvironment getServiceEnvironment() {
        return serviceEnvironment;
    }

    public static SqlClientInterceptor getSqlClientInterceptor() {
        return sqlClientInterceptor;
    }

    public static MapperInterceptor getMapperInterceptor() {
        return mapperInterceptor;
    }

    public static boolean hasMapperInterceptor() {
        return mapperInterceptor != null;
    }

    public static CommandInterceptor getCommandInterceptor() {
        return commandInterceptor;
    }

    public static boolean hasCommandInterceptor() {
        return commandInterceptor != null;
    }

    public static long getSqlExecuteTimeThreshold() {
        return ormConfig.getSqlExecuteTimeThreshold();
    }

    public static boolean isCaseSensitive() {
        return ormConfig.isCaseSensitive();
    }
}
