package cn.bravelix.horm.model.lambda;

import java.io.Serializable;
import java.util.function.Function;

/**
 * A getter reference such as User::getName; serializable so that LambdaUtil can read the name of
 * the method it points to.
 */
@FunctionalInterface
public interface TypeFunction<T, R> extends Function<T, R>, Serializable {
}
