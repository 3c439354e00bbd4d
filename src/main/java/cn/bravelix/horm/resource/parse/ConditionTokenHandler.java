/*
 * Callback that decides true or false for a given condition string.
 */
package cn.bravelix.horm.resource.parse;

public interface ConditionTokenHandler {
    /*
     * 根据传入的字符串进行条件判断，返回true或false
     */
    boolean condition(String str);
}
