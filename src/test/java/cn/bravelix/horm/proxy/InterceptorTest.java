/*
 * Checks that the configured interceptors wrap both command and mapper calls. A URLClassLoader
 * built from the test class path loads the library afresh, so its static state starts empty. Every
 * access then goes through reflection, because those classes differ from the ones this test sees.
 */
package cn.bravelix.horm.proxy;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The invokers take the interceptors of the config at their first use, so this runs the library
 * in a class loader of its own, as a program that starts with these settings.
 */
class InterceptorTest {

    @Test
    void interceptorsRunAroundEachCall() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // Using the platform loader as the parent keeps the application loader's copies of the
        // library out of the lookup.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // Set so that code looking up classes or resources through the context loader finds
            // the new loader's copies. It is restored in finally.
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> starter = loader.loadClass("cn.bravelix.horm.starter.CommonStarter");
            Object start = starter.getConstructor(String.class).newInstance(ProxyTest.PROPERTIES);
            starter.getMethod("start").invoke(start);
            Object registry = loader.loadClass("cn.bravelix.horm.proxy.ProxyObjectRegistry").getField("INSTANCE").get(null);
            Class<?> where = loader.loadClass("cn.bravelix.horm.proxy.it.WhereCommand");
            Class<?> mapper = loader.loadClass("cn.bravelix.horm.proxy.it.UserMapper");
            Object command = registry.getClass().getMethod("getCommand", Class.class).invoke(registry, where);
            Object mapperProxy = registry.getClass().getMethod("getMapper", Class.class).invoke(registry, mapper);
            Method db = where.getMethod("dbOn", String.class);
            assertEquals("PROXY2", db.invoke(command, "ds2"));
            assertEquals("PROXY2", mapper.getMethod("db").invoke(mapperProxy));
            // Counter, loaded by the new loader, records each call after it returns: the command
            // first, then the mapper, each with its result.
            assertEquals("[command dbOn=PROXY2, mapper db=PROXY2]",
                    loader.loadClass("cn.bravelix.horm.proxy.it.Counter").getField("CALLS").get(null).toString());
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
