/*
 * Resolves the DynamicDatasourceProvider once and caches it in a static field: the first
 * implementation ServiceLoader finds through the default class loader, else a
 * DefaultDynamicDatasourceProvider.
 */
package cn.bravelix.horm.core.datasource.dynamic;

import cn.bravelix.horm.util.ClassUtil;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the user's DynamicDatasourceProvider through ServiceLoader, else the default one.
 */
public final class SPIManager {

    private static volatile DynamicDatasourceProvider dynamicDatasourceProvider;

    private SPIManager() {
    }

    public static DynamicDatasourceProvider getDynamicDatasourceProvider() {
        if (dynamicDatasourceProvider == null) {
            Iterator<DynamicDatasourceProvider> it = ServiceLoader.load(DynamicDatasourceProvider.class, ClassUtil.getDefaultClassLoader()).iterator();
            // Any further implementations on the class path are ignored; only the first one found
            // is used.
            dynamicDatasourceProvider = it.hasNext() ? it.next() : new DefaultDynamicDatasourceProvider();
        }
        return dynamicDatasourceProvider;
    }
}
