package cn.bravelix.horm.resource.func.aviator;

import cn.bravelix.horm.resource.parse.PlaceholderParser;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.util.Map;

/**
 * placeholder(sql): the SQL with its ?{name} markers bound, as the Pair(sql, args) a script may
 * return as its result.
 */
public class PlaceholderParserAviatorFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "placeholder";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject sql) {
        return AviatorRuntimeJavaType.valueOf(PlaceholderParser.INSTANCE_QM.parseSql(FunctionUtils.getStringValue(sql, env), env));
    }
}
