package cn.bravelix.horm.resource.liquor.eval;

import javax.lang.model.SourceVersion;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates a Java expression with Liquor (org.noear:liquor-eval). Only the parameters Liquor can
 * take are passed on: those with a value and a name that is a Java identifier.
 */
public final class Exprs {

    private Exprs() {
    }

    public static Object eval(String expression, Map<String, Object> params) throws InvocationTargetException {
        Map<String, Object> context = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null && entry.getKey() != null && SourceVersion.isName(entry.getKey())
                        && entry.getKey().indexOf('.') < 0) {
                    context.put(entry.getKey(), entry.getValue());
                }
            }
        }
        try {
            return org.noear.liquor.eval.Exprs.eval(expression, context);
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e, expression);
        }
    }
}
