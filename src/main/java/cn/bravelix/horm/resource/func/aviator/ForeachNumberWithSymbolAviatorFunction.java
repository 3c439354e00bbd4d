/*
 * Registers as foreach_number_with, so the template supplies the open, separator and close
 * symbols. It forwards them to the parent six-argument call with an empty string as the sixth
 * argument, where the string variant passes a single quote.
 */
package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * for each array desc.
 *
 *
 */
public class ForeachNumberWithSymbolAviatorFunction extends ForeachAviatorFunction {

    @Override
    public String getName() {
        return "foreach_number_with";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject argKey, AviatorObject openSymbol,
                              AviatorObject splitSymbol, AviatorObject closeSymbol) {
        return super.call(env, argKey, openSymbol, splitSymbol, closeSymbol, AviatorFunctionConsts.EMPTY);
    }
}
