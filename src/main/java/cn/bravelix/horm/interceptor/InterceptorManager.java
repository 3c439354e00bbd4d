package cn.bravelix.horm.interceptor;

/**
 * Gives the interceptor of one kind: the configured one, else the default.
 */
public abstract class InterceptorManager<T extends Interceptor> {

    protected final Class<T> interceptorType;

    protected InterceptorManager(Class<T> interceptorType) {
        this.interceptorType = interceptorType;
    }

    protected abstract T getFromConfig();

    protected abstract T getDefault();

    public T getInterceptor() {
        T interceptor = getFromConfig();
        return interceptor != null ? interceptor : getDefault();
    }
}
