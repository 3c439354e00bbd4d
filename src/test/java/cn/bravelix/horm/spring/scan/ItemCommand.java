/*
 * Command interface whose single method runs native SQL returning the row count of item.
 */
package cn.bravelix.horm.spring.scan;

import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Resource;

@Command
public interface ItemCommand {
	@Resource(nativeSql = "SELECT COUNT(*) FROM item")
	long count();
}
