package cn.bravelix.horm.proxy;

import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.proxy.command.invoker.CommandInvokerManager;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.invoker.MapperInvokerManager;
import cn.bravelix.horm.util.Tuple;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The handler behind a command or mapper proxy: each interface method runs through its invoker.
 * toString, equals and hashCode are answered here, default methods run as written.
 */
public class ProxyObject<T> implements InvocationHandler {

	private final Class<T> type;
	private final ProxyType proxyType;

	public ProxyObject(Class<T> type, ProxyType proxyType) {
		this.type = type;
		this.proxyType = proxyType;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			// a proxy passes on no other method of Object
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			return proxyType + " proxy of " + type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		Object result;
		if (proxyType == ProxyType.command) {
			CommandMethodMetadata methodMetadata = CommandMethodMetadata.get(type, method);
			Tuple tuple = methodMetadata.resove(args);
			result = CommandInvokerManager.getBy(methodMetadata).invoke(methodMetadata, tuple);
		} else {
			MapperMethodMetadata methodMetadata = MapperMethodMetadata.get(type, method);
			Tuple tuple = methodMetadata.resove(args);
			result = MapperInvokerManager.getBy(methodMetadata).invoke(methodMetadata, tuple);
		}
		return adapt(result, method.getReturnType());
	}

	/**
	 * A number is handed back in the numeric type the method declares (a generated key or a row
	 * count may come in another one), which the proxy could not cast.
	 */
	private static Object adapt(Object result, Class<?> returnType) {
		if (!(result instanceof Number) || returnType.isInstance(result)) {
			return result;
		}
		Number n = (Number) result;
		if (returnType == long.class || returnType == Long.class) {
			return n.longValue();
		}
		if (returnType == int.class || returnType == Integer.class) {
			return n.intValue();
		}
		if (returnType == short.class || returnType == Short.class) {
			return n.shortValue();
		}
		if (returnType == double.class || returnType == Double.class) {
			return n.doubleValue();
		}
		if (returnType == float.class || returnType == Float.class) {
			return n.floatValue();
		}
		return result;
	}
}
