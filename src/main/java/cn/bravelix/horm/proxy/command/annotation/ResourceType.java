/*
 * Four statement kinds that decide which command invoker handles a method.
 */
package cn.bravelix.horm.proxy.command.annotation;

public enum ResourceType {
    QUERY, UPDATE, INSERT, EXECUTE;
}
