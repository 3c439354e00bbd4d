/*
 * A static shortcut that fetches a command proxy from the shared ProxyObjectRegistry.
 */
package cn.bravelix.horm.proxy.command;

import cn.bravelix.horm.proxy.ProxyObjectRegistry;

public enum CommandContainer {
	;

	public static <T> T getCommand(Class<T> type) {
		return ProxyObjectRegistry.INSTANCE.getCommand(type);
	}

}
