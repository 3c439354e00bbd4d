package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * not_null(x): true when x has a value.
 */
public class NotNullAviatorFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "not_null";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject arg) {
        return AviatorBoolean.valueOf(arg.getValue(env) != null);
    }
}
