/*
 * Keeps one process-wide table from interface types to proxy factories and hands out new proxy
 * instances from it. Only interfaces are stored, registered by Class or by class name. getCommand
 * and getMapper then build a fresh ProxyObject tagged with a ProxyType, so a type must be
 * registered before either is used.
 */
package cn.bravelix.horm.proxy;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.util.ClassUtil;
import cn.bravelix.horm.util.GLog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum ProxyObjectRegistry {
	INSTANCE;
	private final Map<Class<?>, ProxyFactory<?>> proxyFactoryMaps = new HashMap<>();

	public <T> boolean has(Class<T> type) {
		return this.proxyFactoryMaps.containsKey(type);
	}

	/**
	 * Non-interface types are ignored without error, and registering the same interface twice
	 * throws.
	 */
	public <T> void register(Class<T> type) {
		if (type.isInterface()) {
			if (this.has(type)) {
				throw new HORMException("Type " + type + " is already known to the ProxyFactoryRegistry.");
			}
			this.proxyFactoryMaps.put(type, new ProxyFactory<T>(type));
			GLog.debug("h-orm proxy: {} registry ok", type.getName());
		}
	}
	public <T> void register(String className) {
        Class<T> type = null;
        ClassLoader clToUse = ClassUtil.getDefaultClassLoader();
        try {
            // Loads the class without running its static initializers; a load failure is logged
            // and the method returns without registering anything.
            type = (Class<T>) Class.forName(className, false, clToUse);
        } catch (Exception e) {
            GLog.error("no class defined", e);
        }
		if(type == null) {
			return;
		}
		register(type);
	}


	public <T> T getCommand(Class<T> type) {
		return this.get(type, ProxyType.command);
	}

	public <T> T getMapper(Class<T> type) {
		return this.get(type, ProxyType.mapper);
	}

	@SuppressWarnings("unchecked")
	private <T> T get(Class<T> type, ProxyType proxyType) {
		ProxyFactory<T> proxyFactory = (ProxyFactory<T>) this.proxyFactoryMaps.get(type);
		if (proxyFactory == null) {
			throw new HORMException("Type " + type + " is not known to the ProxyFactoryRegistry.");
		}
		try {
			// Each call creates a new ProxyObject and proxy, and any failure is rethrown wrapped
			// in HORMException.
			return proxyFactory.newInstance(new ProxyObject<T>(type, proxyType));
		} catch (Exception e) {
			throw new HORMException("Error getting proxy instance. Cause: " + e, e);
		}
	}

	public Collection<Class<?>> getAllProxyClass() {
		// A read-only view over the registry's keys rather than a snapshot.
		return Collections.unmodifiableCollection(this.proxyFactoryMaps.keySet());
	}


}
