package cn.bravelix.horm.proxy;

/**
 * Marker of the command and mapper invokers; each kind declares its own invoke.
 */
public interface Invoker {
}
