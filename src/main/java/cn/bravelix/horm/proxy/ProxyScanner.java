package cn.bravelix.horm.proxy;

import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.mapper.parse.NamespaceContainer;
import cn.bravelix.horm.util.ClassUtil;
import cn.bravelix.horm.util.StrKit;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the command and mapper interfaces of the scan packages (comma-separated) in
 * ProxyObjectRegistry: for the start without Spring, where no registrar does it.
 */
public enum ProxyScanner {
	;

	/**
	 * The interfaces that carry @Command.
	 */
	public static void registerCommands(String scanPackages) {
		for (Class<?> type : scan(scanPackages)) {
			if (type.isAnnotationPresent(Command.class) && !ProxyObjectRegistry.INSTANCE.has(type)) {
				ProxyObjectRegistry.INSTANCE.register(type);
			}
		}
	}

	/**
	 * The interfaces whose simple name ends with the postfix, each with its mapper file.
	 */
	public static void registerMappers(String scanPackages, String mapperPostfix) {
		for (Class<?> type : scan(scanPackages)) {
			if (type.getSimpleName().endsWith(mapperPostfix)) {
				NamespaceContainer.load(type);
				if (!ProxyObjectRegistry.INSTANCE.has(type)) {
					ProxyObjectRegistry.INSTANCE.register(type);
				}
			}
		}
	}

	private static List<Class<?>> scan(String scanPackages) {
		List<Class<?>> interfaces = new ArrayList<>();
		if (StrKit.isBlank(scanPackages)) {
			return interfaces;
		}
		for (String scanPackage : scanPackages.split(",")) {
			if (!StrKit.isBlank(scanPackage)) {
				for (Class<?> type : ClassUtil.getClasses(scanPackage.trim())) {
					if (type.isInterface() && !type.isAnnotation()) {
						interfaces.add(type);
					}
				}
			}
		}
		return interfaces;
	}
}
