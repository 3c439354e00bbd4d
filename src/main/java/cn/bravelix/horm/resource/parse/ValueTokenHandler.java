/*
 * Callback that turns a variable name into the value to substitute.
 */
package cn.bravelix.horm.resource.parse;

public interface ValueTokenHandler {
    /*
     * 根据传进来的变量名词，转化成实际需要的值后返回
     */
    Object handle(String name);
}
