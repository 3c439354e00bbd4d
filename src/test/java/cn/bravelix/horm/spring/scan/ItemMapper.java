/*
 * Mapper interface that adds an item by name and lists every item.
 */
package cn.bravelix.horm.spring.scan;

import cn.bravelix.horm.proxy.annotation.Param;

import java.util.List;

public interface ItemMapper {
	int add(@Param("name") String name);

	List<Item> all();
}
