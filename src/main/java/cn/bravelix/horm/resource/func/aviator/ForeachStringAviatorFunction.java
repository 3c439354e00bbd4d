/*
 * Registers as foreach_string and takes only the key argument, supplying "(", "," and ")" to the
 * five-argument foreach_string_with call, which adds the single-quote argument.
 */
package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * for each array desc.
 *
 *
 */
public class ForeachStringAviatorFunction extends ForeachStringWithSymbolAviatorFunction {

    @Override
    public String getName() {
        return "foreach_string";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject argKey) {
        return super.call(env, argKey, AviatorFunctionConsts.OPEN_SYMBOL, AviatorFunctionConsts.SPLIT_SYMBOL,
                AviatorFunctionConsts.CLOSE_SYMBOL);
    }

}
