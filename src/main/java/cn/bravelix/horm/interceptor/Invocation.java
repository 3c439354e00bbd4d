/*
 * Captures one reflective call so an interceptor can inspect it and run it later with proceed.
 */
package cn.bravelix.horm.interceptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One intercepted call: the target, the method and its arguments.
 */
public class Invocation {

    private final Object target;

    private final Method method;

    private final Object[] args;

    public Invocation(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        // Returns the array itself, so changing its elements changes what proceed passes.
        return args;
    }

    /**
     * Runs the call, throwing what the method throws.
     */
    public Object proceed() throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the method's own exception, such as an
            // SQLException from a statement.
            throw e.getTargetException();
        }
    }
}
