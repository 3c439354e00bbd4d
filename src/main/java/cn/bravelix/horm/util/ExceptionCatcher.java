package cn.bravelix.horm.util;

import cn.bravelix.horm.exception.HORMException;

/**
 * Runs a call and turns any checked exception it throws into a HORMException; unchecked ones pass
 * unchanged.
 */
public final class ExceptionCatcher {

    @FunctionalInterface
    public interface ThrowingCall<T> {
        T call() throws Exception;
    }

    private ExceptionCatcher() {
    }

    public static <T> T call(ThrowingCall<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new HORMException(e);
        }
    }
}
