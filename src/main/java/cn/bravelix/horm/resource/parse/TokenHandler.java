/*
 * Gives the parser one context that combines value lookup and condition checks with a parameter
 * map. create() returns a new SqlTokenHandler.
 */
package cn.bravelix.horm.resource.parse;

import java.util.Map;

/**
 * 标记处理接口，由特定上下文环境实现
 */
public interface TokenHandler extends ValueTokenHandler, ConditionTokenHandler {
    /**
     * 动态参数设置
     */
    void setParameterMap(Map<String, Object> parameterMap);

    /**
     * 动态参数获取
     */
    Map<String, Object> getParameterMap();

    /**
     * 创建一个TokenHandler
     */
    static TokenHandler create() {
        return new SqlTokenHandler();
    }
}
