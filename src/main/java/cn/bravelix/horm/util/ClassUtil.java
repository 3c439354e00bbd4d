package cn.bravelix.horm.util;

import cn.bravelix.horm.exception.HORMException;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * The top-level classes of the package and its sub-packages, as the default class loader sees
     * them on the class path.
     */
    public static List<Class<?>> getClasses(String packageName) {
        List<Class<?>> classes = new ArrayList<>();
        try {
            ClassLoader cl = getDefaultClassLoader();
            for (ClassPath.ClassInfo info : ClassPath.from(cl).getTopLevelClassesRecursive(packageName.trim())) {
                classes.add(Class.forName(info.getName(), false, cl));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new HORMException("scan package error: " + packageName, e);
        }
        return classes;
    }
}
