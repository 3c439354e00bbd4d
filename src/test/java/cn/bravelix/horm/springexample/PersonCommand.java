/*
 * Command interface returning every person name ordered by id, so rows come back in insertion
 * order.
 */
package cn.bravelix.horm.springexample;

import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Resource;

import java.util.List;

@Command
public interface PersonCommand {

	@Resource(nativeSql = "SELECT name FROM person ORDER BY id")
	List<String> names();
}
