/*
 * Resolves property names from serializable method references by reading their SerializedLambda,
 * caching the result per lambda class.
 */
package cn.bravelix.horm.util;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.model.lambda.TypeFunction;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the field name behind a getter reference: User::getName gives "name", User::isActive gives
 * "active".
 */
public final class LambdaUtil {

    /**
     * Keyed by the lambda's runtime class, so evaluating the same reference site again hits the
     * cache instead of repeating the reflection.
     */
    private static final Map<Class<?>, String> CACHE = new ConcurrentHashMap<>();

    private LambdaUtil() {
    }

    public static <T, R> String getLambdaFieldName(TypeFunction<T, R> lambda) {
        return CACHE.computeIfAbsent(lambda.getClass(), c -> fieldName(methodName(lambda)));
    }

    private static String methodName(Object lambda) {
        try {
            // Serializable lambdas carry a synthetic writeReplace that returns their
            // SerializedLambda. A lambda without it, or one returning another type, fails with a
            // HORMException.
            Method writeReplace = lambda.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            return ((SerializedLambda) writeReplace.invoke(lambda)).getImplMethodName();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new HORMException("not a method reference: " + lambda, e);
        }
    }

    private static String fieldName(String method) {
        String name = method;
        // The length checks leave the bare names get and is unchanged. getURL loses its prefix and
        // becomes URL here.
        if (name.startsWith("get") && name.length() > 3) {
            name = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2) {
            name = name.substring(2);
        }
        // Only the first character is lowered, so URL becomes uRL and Active becomes active.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
