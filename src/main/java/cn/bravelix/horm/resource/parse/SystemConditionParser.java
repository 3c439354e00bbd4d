package cn.bravelix.horm.resource.parse;

import cn.bravelix.horm.exception.HORMException;

import com.googlecode.aviator.AviatorEvaluator;

import java.util.Map;

/**
 * Tests the condition of #IF(..) and #ELSIF(..): an Aviator expression over the parameters, in
 * which a missing or null parameter reads as nil.
 */
final class SystemConditionParser {

    private SystemConditionParser() {
    }

    static boolean testCondition(String expression, Map<String, Object> params) {
        Object result = AviatorEvaluator.execute(expression, params, true);
        if (!(result instanceof Boolean)) {
            throw new HORMException("condition is not true or false: " + expression);
        }
        return (Boolean) result;
    }
}
