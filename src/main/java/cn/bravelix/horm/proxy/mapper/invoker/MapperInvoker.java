package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.proxy.Invoker;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.util.Tuple;

/**
 * Runs one mapper method, given its cached metadata and a Tuple whose implementations read index 0
 * as the parameter map and indexes 1 and 2 as page number and size.
 */
public interface MapperInvoker extends Invoker {
	Object invoke(MapperMethodMetadata methodMetadata, Tuple tuple);
}
