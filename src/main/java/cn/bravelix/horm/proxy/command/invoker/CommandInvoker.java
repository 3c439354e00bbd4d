/*
 * Executes one command method from its metadata and a tuple holding parameters, paging values and
 * datasource.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.proxy.Invoker;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.util.Tuple;

/**
 * handle command method
 */
public interface CommandInvoker extends Invoker {
    Object invoke(CommandMethodMetadata methodMetadata, Tuple tuple);
}
