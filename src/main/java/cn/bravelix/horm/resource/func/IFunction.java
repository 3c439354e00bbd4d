package cn.bravelix.horm.resource.func;

import cn.bravelix.horm.resource.parse.ValueTokenHandler;

/**
 * 功能函数便捷接口,为代码提供常用功能
 */
public interface IFunction {
	
    /**
     * sqlAlias 别名
     * @return
     */
    String sqlAlias();

    /**
     * 函数执行
     * @param handler
     * @param paramStr 参数字符串
     * @return
     */
    String invoke(ValueTokenHandler handler, String paramStr);
    
}
