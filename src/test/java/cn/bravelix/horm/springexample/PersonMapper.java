package cn.bravelix.horm.springexample;

import cn.bravelix.horm.proxy.annotation.Param;

/**
 * Its SQL is in PersonMapper.xml beside it.
 */
public interface PersonMapper {

	int add(@Param("name") String name);

	long count();
}
