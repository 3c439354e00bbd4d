package cn.bravelix.horm.util;

public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * The thread's context class loader, else the one that loaded this library, else the system one.
     */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException ignored) {
            // fall through
        }
        if (cl == null) {
            cl = ClassUtil.class.getClassLoader();
        }
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        return cl;
    }
}
