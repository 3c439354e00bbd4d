package cn.bravelix.horm.proxy;

import java.lang.reflect.Proxy;

/**
 * Builds the JDK proxies of one command or mapper interface.
 */
public class ProxyFactory<T> {

	private final Class<T> type;

	public ProxyFactory(Class<T> type) {
		this.type = type;
	}

	@SuppressWarnings("unchecked")
	public T newInstance(ProxyObject<T> proxyObject) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, proxyObject);
	}
}
