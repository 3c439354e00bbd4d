/*
 * Registers as foreach_string_with: the caller gives the key, open, separator and close symbols.
 * The parent six-argument call receives a single quote as its sixth argument, where the number
 * variant passes an empty string.
 */
package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

/**
 * for each array desc.
 *
 *
 */
public class ForeachStringWithSymbolAviatorFunction extends ForeachAviatorFunction {

    @Override
    public String getName() {
        return "foreach_string_with";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject argKey, AviatorObject openSymbol,
                              AviatorObject splitSymbol, AviatorObject closeSymbol) {
        return super.call(env, argKey, openSymbol, splitSymbol, closeSymbol, AviatorFunctionConsts.QUOTE_SYMBOL);
    }
}
