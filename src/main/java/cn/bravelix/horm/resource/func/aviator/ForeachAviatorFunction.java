package cn.bravelix.horm.resource.func.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.StringJoiner;

/**
 * foreach(items, open, split, close, quote): the items (a collection, an array or one value) as
 * SQL text, e.g. foreach(ids, '(', ',', ')', '') gives (1,2,3). Quoted items have their quotes
 * doubled.
 */
public class ForeachAviatorFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "foreach";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject argKey, AviatorObject openSymbol,
                              AviatorObject splitSymbol, AviatorObject closeSymbol, AviatorObject quoteSymbol) {
        Object items = argKey.getValue(env);
        String quote = FunctionUtils.getStringValue(quoteSymbol, env);
        StringJoiner joiner = new StringJoiner(FunctionUtils.getStringValue(splitSymbol, env),
                FunctionUtils.getStringValue(openSymbol, env), FunctionUtils.getStringValue(closeSymbol, env));
        if (items instanceof Iterable) {
            for (Object item : (Iterable<?>) items) {
                joiner.add(quote(item, quote));
            }
        } else if (items != null && items.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(items); i++) {
                joiner.add(quote(Array.get(items, i), quote));
            }
        } else if (items != null) {
            joiner.add(quote(items, quote));
        }
        return new AviatorString(joiner.toString());
    }

    private String quote(Object item, String quote) {
        String text = String.valueOf(item);
        if (quote.isEmpty()) {
            return text;
        }
        return quote + text.replace(quote, quote + quote) + quote;
    }
}
