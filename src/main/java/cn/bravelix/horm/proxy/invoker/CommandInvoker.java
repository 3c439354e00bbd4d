/*
 * Command contract: invoke returns an untyped result, and releaseResource is a separate cleanup
 * call.
 */
package cn.bravelix.horm.proxy.invoker;

public interface CommandInvoker {
	public Object invoke();

	public void releaseResource();
}
