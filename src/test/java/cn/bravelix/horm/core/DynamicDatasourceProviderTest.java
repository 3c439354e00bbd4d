/*
 * Checks that DynamicDatasourceProvider.create returns the provider named in a services file. It
 * writes that file under a temporary directory and builds a class loader over the directory and
 * the test class path. It then makes that loader the thread's context loader and reaches create
 * and getDatasource by reflection through the loader's own copy of the interface.
 */
package cn.bravelix.horm.core;

import cn.bravelix.horm.core.datasource.dynamic.DynamicDatasourceProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The provider is looked up once, so the user's one is registered in a class loader of its own, as
 * in a program that ships the services file.
 */
class DynamicDatasourceProviderTest {

    public static class ReportProvider implements DynamicDatasourceProvider {
        @Override
        public String getDatasource() {
            return "report";
        }
    }

    @Test
    void userProviderComesThroughServiceLoader(@TempDir Path dir) throws Exception {
        Path services = Files.createDirectories(dir.resolve("META-INF/services"));
        Files.writeString(services.resolve(DynamicDatasourceProvider.class.getName()), ReportProvider.class.getName());
        // The temporary directory is listed first, and URLClassLoader searches its URLs in order,
        // so its services file is found ahead of the class path entries.
        List<URL> urls = new ArrayList<>(List.of(dir.toUri().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // With the platform loader as parent, the library classes are defined again by this loader
        // instead of being shared with the application loader.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            // Reflection is needed because this Class is a different one from the interface the
            // test was compiled against.
            Class<?> type = loader.loadClass(DynamicDatasourceProvider.class.getName());
            Object provider = type.getMethod("create").invoke(null);
            assertEquals("report", type.getMethod("getDatasource").invoke(provider));
        } finally {
            // Puts back the previous context loader, so later code does not see the closed one.
            Thread.currentThread().setContextClassLoader(before);
        }
    }
}
