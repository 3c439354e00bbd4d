package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * is_null(x): true when x is missing or null.
 */
public class IsNullAviatorFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "is_null";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject arg) {
        return AviatorBoolean.valueOf(arg.getValue(env) == null);
    }
}
